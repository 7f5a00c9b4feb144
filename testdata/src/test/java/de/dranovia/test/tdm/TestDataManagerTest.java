/*
 * Reads the shipped classpath test data through the TestDataManager by RbelPath: strings,
 * integers, a single bean, bean lists from a list node or from a wildcard, and patients keyed by
 * id. Each of the four failure cases tested, a missing node, a subtree without a value, a value
 * that does not parse as a number and a missing patient map, is reported as
 * NoSuchTestDataException.
 */
package de.dranovia.test.tdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;
import de.dranovia.test.testdata.model.Card;
import de.dranovia.test.testdata.model.Patient;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tests live outside de.dranovia.test.testdata, so that the classpath data is the shipped one. */
class TestDataManagerTest {

  private final TestDataManager tdm = TestDataManager.getTestDataManager();

  @BeforeAll
  static void initialize() {
    TestDataManager.initialize();
  }

  @Test
  void readsValuesAndBeansFromTheClasspathByRbelPath() {
    assertEquals("X110511416", tdm.getString("$.patients.pat1.persondata.kvnr"));
    assertEquals(100000001, tdm.getInteger("$.insurances.ins1.ik"));
    assertEquals("ins2", tdm.getPatient("$.patients.pat2").getPersonData().getInsurance());
    assertEquals(
        List.of("80276000000000000011", "80276000000000000012"),
        tdm.getClasses("$.patients.pat1.cards", Card.class).stream().map(Card::getIccsn).toList());
    // Compared as a set, so the order of the wildcard's matches does not matter.
    assertEquals(
        Set.of("X110511416", "Y220622527"),
        tdm.getClassesFromList("$.patients.*", Patient.class).stream()
            .map(patient -> patient.getPersonData().getKvnr())
            .collect(Collectors.toSet()));
    // The map keys are the patient ids under the node.
    assertEquals(Set.of("pat1", "pat2"), tdm.getPatients("$.patients").keySet());
  }

  @Test
  void missingOrUnparsableDataIsNoSuchTestData() {
    assertThrows(NoSuchTestDataException.class, () -> tdm.getString("$.patients.pat9"));
    // pat1 exists but has no value of its own, so it cannot be read as a string.
    assertThrows(NoSuchTestDataException.class, () -> tdm.getString("$.patients.pat1"));
    // A KVNR holds letters, so reading it as an integer fails, and this failure is reported the
    // same way.
    assertThrows(NoSuchTestDataException.class, () -> tdm.getInteger("$.patients.pat1.persondata.kvnr"));
    assertThrows(NoSuchTestDataException.class, () -> tdm.getPatients("$.hcps.doc9"));
  }
}
