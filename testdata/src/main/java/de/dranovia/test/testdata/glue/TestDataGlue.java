/*
 * Cucumber steps that load a patient by name, optionally with one of that patient's PKI
 * identities, and check the patient's KVNR. Each German and English annotation pair binds the same
 * method. The patient and identity fields carry results from one step to the next, so the KVNR
 * check depends on an earlier step having loaded a patient.
 */
package de.dranovia.test.testdata.glue;

import static org.assertj.core.api.Assertions.assertThat;

import de.dranovia.test.testdata.PkiRepository;
import de.dranovia.test.testdata.TestDataJexlPojoToolbox;
import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.model.Patient;
import de.dranovia.test.tiger.common.config.TigerGlobalConfiguration;
import de.dranovia.test.tiger.common.pki.TigerPkiIdentity;

import io.cucumber.java.BeforeAll;
import io.cucumber.java.ParameterType;
import io.cucumber.java.de.Dann;
import io.cucumber.java.de.Wenn;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

public class TestDataGlue {

  TestDataJexlPojoToolbox jexlPojoToolbox = new TestDataJexlPojoToolbox();
  PkiRepository pkiRepository = new PkiRepository();
  TigerPkiIdentity identity;
  Patient patient;

  /** Loads the test data once, before the first scenario. */
  @BeforeAll
  public static void initializeTestData() {
    TestDataManager.initialize();
  }

  /** A quoted string, its placeholders resolved. */
  @ParameterType("\"([^\"]*)\"")
  public String tigerResolvedString(String value) {
    return TigerGlobalConfiguration.resolvePlaceholders(value);
  }

  @Dann("TDM lade Patient {tigerResolvedString} aus dem Testdatenarchiv")
  @When("TDM get patient {tigerResolvedString} from test data repository")
  public void tdmGetPatient(String patientName) {
    patient = jexlPojoToolbox.patient(patientName);
  }

  @Dann("TDM lade Pki für den Patient {tigerResolvedString} aus dem Testdatenarchiv")
  @When("TDM get Pki for patient {tigerResolvedString} from test data repository")
  public void tdmGetPkiForPatient(String patientName) {
    patient = jexlPojoToolbox.patient(patientName);
    // Takes the first identity; List.get fails with IndexOutOfBoundsException when the patient has
    // none.
    identity = pkiRepository.getIdentitiesFor(patient).get(0);
  }

  @Dann("TDM lade Pki {tigerResolvedString} für den Patient {tigerResolvedString} aus dem Testdatenarchiv")
  @When("TDM get Pki {tigerResolvedString} for patient {tigerResolvedString} from test data repository")
  public void tdmGetPkiIdxForPatient(String index, String patientName) {
    patient = jexlPojoToolbox.patient(patientName);
    // The index is 1-based: "2" selects list position 1; Integer.parseInt throws
    // NumberFormatException for non-numeric text.
    int i = Integer.parseInt(index);
    // Accepts only 1 up to the number of the patient's cards, e.g. with two cards "3" fails with
    // the message below.
    assertThat(i)
        .withFailMessage("Invalid index %s given for patient %s ", index, patientName)
        .isPositive().isLessThanOrEqualTo(patient.getCards().size());
    identity = pkiRepository.getIdentitiesFor(patient).get(i - 1);
  }

  @Then("TDM patient has KVNR {tigerResolvedString}")
  @Wenn("TDM Patient hat die KVNR {tigerResolvedString}")
  public void tdmPatientHasKvnr(String kvnr) {
    assertThat(patient.getPersonData().getKvnr()).isEqualTo(kvnr);
  }
}
