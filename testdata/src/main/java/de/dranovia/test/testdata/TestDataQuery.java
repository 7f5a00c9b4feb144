/*
 * Finds elements in the test data tree held by TestDataManager by RbelPath, after replacing
 * configuration placeholders in the path. Each lookup reads TestDataManager.getTestDataRoot, so it
 * throws TestDataInitializationException until the manager has been initialized. Single-element
 * lookups throw NoSuchTestDataException when nothing matches.
 */
package de.dranovia.test.testdata;

import de.dranovia.rbellogger.data.RbelElement;
import de.dranovia.rbellogger.data.core.RbelValueFacet;
import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;
import de.dranovia.test.tiger.common.config.TigerGlobalConfiguration;

import java.util.Collection;

public class TestDataQuery {

  private TestDataQuery() {}

  public static RbelElement findElementByPath(String rbelPath) {
    return findChildOf(TestDataManager.getTestDataRoot(), rbelPath);
  }

  public static String resolve(String rbelPath) {
    return TigerGlobalConfiguration.resolvePlaceholders(rbelPath);
  }

  /**
   * Returns the string form of the matched element's RbelValueFacet value; getFacetOrFail fails
   * when the element has no such facet.
   */
  public static String getValueFor(String rbelPath) {
    return findChildOf(TestDataManager.getTestDataRoot(), rbelPath)
        .getFacetOrFail(RbelValueFacet.class)
        .getValue()
        .toString();
  }

  public static String getValueFor(RbelElement elem, String rbelPath) {
    return findChildOf(elem, rbelPath)
        .getFacetOrFail(RbelValueFacet.class)
        .getValue()
        .toString();
  }

  /**
   * Placeholders are resolved before the search, so the exception message shows the resolved path,
   * not the one passed in.
   */
  private static RbelElement findChildOf(RbelElement elem, String rbelPath) {
    //resolve path: search for variables and replace them.
    String resolvedRbelPath = resolve(rbelPath);
    return elem
        .findElement(resolvedRbelPath)
        .orElseThrow(() -> new NoSuchTestDataException("Could not find element for path: " + resolvedRbelPath));
  }

  /**
   * Returns whatever findRbelPathMembers yields; an empty result is not turned into an exception
   * here.
   */
  public static Collection<RbelElement> findElementsByPath(String rbelPath) {
    String resolvedPath = resolve(rbelPath);
    return TestDataManager.getTestDataRoot().findRbelPathMembers(resolvedPath);
  }

}
