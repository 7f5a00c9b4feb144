Feature: Test data steps

  Scenario: English steps
    When TDM get patient "pat1" from test data repository
    Then TDM patient has KVNR "${testdata.patients.pat1.persondata.kvnr}"
    When TDM get Pki for patient "pat1" from test data repository
    When TDM get Pki "2" for patient "pat1" from test data repository

  Scenario: German steps
    Then TDM lade Patient "pat2" aus dem Testdatenarchiv
    When TDM Patient hat die KVNR "Y220622527"
    Then TDM lade Pki für den Patient "pat2" aus dem Testdatenarchiv
    Then TDM lade Pki "1" für den Patient "pat1" aus dem Testdatenarchiv
