package de.dranovia.test.testdata;

import de.dranovia.rbellogger.data.RbelElement;
import de.dranovia.rbellogger.data.core.RbelValueFacet;
import de.dranovia.test.tiger.common.config.TigerGlobalConfiguration;

import java.util.NoSuchElementException;

/** Helper class for all jexl access to test data module */
public class TestDataJexlRbelToolbox {

  /**
   * Queries an rbel element by a kvnr
   *
   * @param kvnr kvnr to search for (will automatically be built into a proper rbel query)
   * @return rbel elementtree
   */
  public RbelElement kvnr(String kvnr) {
    // The kvnr is resolved inside kvnrPath before the query runs.
    return TestDataQuery.findElementByPath(kvnrPath(kvnr));
  }

  /**
   * Queries an rbel element by a patient alias
   *
   * @param alias alias to search for (will automatically be built into a proper rbel query)
   * @return rbel elementtree
   */
  public RbelElement alias(String alias) {
    return TestDataQuery.findElementByPath(aliasPath(alias));
  }

  /**
   * Queries an rbel element by a tiger patient id
   *
   * @param id tiger patient id
   * @return rbel elementtree
   */
  public RbelElement patient(String id) {
    // The resolved id becomes one path segment, e.g. "pat1" gives "$.patients.pat1".
    return TestDataQuery.findElementByPath("$.patients." + resolve(id));
  }

  /**
   * Queries an rbel element by a rbel path
   *
   * @param rbelPath rbelPath to query
   * @return rbel elementtree
   */
  public RbelElement find(String rbelPath) {
    // Unlike prop, the path is passed on without placeholder resolution.
    return TestDataQuery.findElementByPath(rbelPath);
  }

  /**
   * Builds an rbel path to find a patient by kvnr
   *
   * <p>Example:
   *
   * <pre>
   * ${td.find(td.kvnrPath('A12345678'))}
   * </pre>
   *
   * @param kvnr kvnr of patient
   * @return rbel path
   */
  public String kvnrPath(String kvnr) {
    // The resolved value is placed between single quotes as is, so it must not contain a single
    // quote itself.
    return "$.patients.[?(@.persondata.kvnr == '" + resolve(kvnr) + "')]";
  }

  /**
   * Builds an rbel path to find a patient by alias
   *
   * <p>Example:
   *
   * <pre>
   * ${td.find(td.aliasPath('green'))}
   * </pre>
   *
   * @param alias alias of patient
   * @return rbel path
   */
  public String aliasPath(String alias) {
    // "alias.." descends into all alias entries, so a patient with several aliases matches on any
    // of them.
    return "$.patients.[?(@.alias.. == '" + resolve(alias) + "')]";
  }

  /**
   * Returns a property of a rbel element as string
   *
   * @param element rbelelement as root to search in
   * @param rbelPathToProp rbelpath to search value in
   * @return string representation of resolved value
   */
  public String prop(RbelElement element, String rbelPathToProp) {
    final String resolvedRbelPathToProp = resolve(rbelPathToProp);
    // An element without a value facet counts as not found, just like a missing path. The message
    // shows both the raw and the resolved path.
    return element
        .findElement(resolvedRbelPathToProp)
        .flatMap(el -> el.getFacet(RbelValueFacet.class))
        .map(RbelValueFacet::getValue)
        .map(Object::toString)
        .orElseThrow(
            () ->
                new NoSuchElementException(
                    "Unable to find a matching element for '"
                        + rbelPathToProp
                        + "' resolved to '"
                        + resolvedRbelPathToProp
                        + "'"));
  }

  private String resolve(String rbelPath) {
    return TigerGlobalConfiguration.resolvePlaceholders(rbelPath);
  }
}
