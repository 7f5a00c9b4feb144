/*
 * Checks the query helpers and both JEXL toolboxes on the shipped data. The td toolbox returns
 * tree nodes and reads values by a relative path; the pojo toolbox returns Patient beans. Both are
 * reachable from placeholders, and a placeholder whose call fails stays in the text as written.
 */
package de.dranovia.test.tdm;

import static de.dranovia.test.tiger.common.config.TigerGlobalConfiguration.resolvePlaceholders;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.test.testdata.TestDataJexlPojoToolbox;
import de.dranovia.test.testdata.TestDataJexlRbelToolbox;
import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.TestDataQuery;
import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TestDataToolboxTest {

  @BeforeAll
  static void initialize() {
    TestDataManager.initialize();
  }

  @Test
  void queryFindsValuesAndElements() {
    // The filter keeps the patient that has any alias equal to red, because ".." searches the
    // alias node together with its entries.
    assertEquals("Y220622527", TestDataQuery.getValueFor("$.patients.[?(@.alias.. == 'red')].persondata.kvnr"));
    assertEquals(2, TestDataQuery.findElementsByPath("$.patients.*").size());
    // A path that matches nothing gives an empty list here but an exception from getValueFor.
    assertEquals(List.of(), TestDataQuery.findElementsByPath("$.patients.pat9"));
    assertThrows(NoSuchTestDataException.class, () -> TestDataQuery.getValueFor("$.patients.pat9"));
  }

  @Test
  void tdToolboxFindsPatientsByIdKvnrAndAnyAlias() {
    var td = new TestDataJexlRbelToolbox();
    assertEquals("patients.pat1", td.kvnr("X110511416").findNodePath());
    assertEquals("patients.pat1", td.alias("blue").findNodePath());
    assertEquals("X110511416", td.prop(td.patient("pat1"), "$.persondata.kvnr"));
    // persondata is a subtree without a value, so prop fails for it.
    assertThrows(NoSuchElementException.class, () -> td.prop(td.patient("pat1"), "$.persondata"));
    assertEquals("X110511416", resolvePlaceholders("${td.prop(td.patient('pat1'), '$.persondata.kvnr')}"));
  }

  @Test
  void pojoToolboxFindsPatientsAlsoThroughPlaceholders() {
    var pojo = new TestDataJexlPojoToolbox();
    assertEquals("X110511416", pojo.alias("green").getPersonData().getKvnr());
    assertEquals(List.of("red"), pojo.kvnr("Y220622527").getAlias());
    // The placeholder is replaced by the patient's toString.
    assertEquals(pojo.patient("pat1").toString(), resolvePlaceholders("${pojo.patient('pat1')}"));
    assertThrows(NoSuchTestDataException.class, () -> pojo.patient("pat9"));
    // The call fails for pat9, so the placeholder is left unchanged instead of the exception
    // spreading.
    assertEquals("${pojo.patient('pat9')}", resolvePlaceholders("${pojo.patient('pat9')}"));
  }
}
