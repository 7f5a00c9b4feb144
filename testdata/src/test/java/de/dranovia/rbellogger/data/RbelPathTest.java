/*
 * Builds a small tree by hand and checks RbelPath selection by the node paths of the results. It
 * covers plain keys, the * wildcard, the .. descent, filters with either quote style and a dot in
 * the text, a miss and a path without its leading $.
 */
package de.dranovia.rbellogger.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.rbellogger.data.core.RbelMapFacet;
import de.dranovia.rbellogger.data.core.RbelValueFacet;

import java.util.List;

import org.junit.jupiter.api.Test;

class RbelPathTest {

  private final RbelElement root = node(null, null, null);

  /**
   * Every node gets a map facet, even a leaf, so a step on a leaf selects nothing instead of
   * failing. The child is also put into its parent's map so that findNodePath can find its key.
   */
  private static RbelElement node(RbelElement parent, String key, String value) {
    var node = new RbelElement(null, parent);
    node.addFacet(new RbelMapFacet(new RbelMultiMap<>()));
    if (value != null) {
      node.addFacet(RbelValueFacet.of(value));
    }
    if (parent != null) {
      parent.getFacetOrFail(RbelMapFacet.class).getChildNodes().put(key, node);
    }
    return node;
  }

  private List<String> paths(String rbelPath) {
    return root.findRbelPathMembers(rbelPath).stream().map(RbelElement::findNodePath).toList();
  }

  @Test
  void childrenWildcardsDescendantsAndFilters() {
    var a = node(root, "a", null);
    node(a, "x", "1");
    var tags = node(a, "tags", null);
    node(tags, "0", "p");
    node(tags, "1", "q.r");
    node(node(root, "b", null), "x", "2");

    assertEquals(List.of("a.x"), paths("$.a.x"));
    // Both the wildcard and the descent collect a.x before b.x because children keep insertion
    // order.
    assertEquals(List.of("a.x", "b.x"), paths("$.*.x"));
    assertEquals(List.of("a.x", "b.x"), paths("$..x"));
    // A trailing ".." includes tags itself before its two entries.
    assertEquals(List.of("a.tags", "a.tags.0", "a.tags.1"), paths("$.a.tags.."));
    // The dot inside 'q.r' must not split the step; only tags.1 holds "q.r", so only child a
    // passes the filter.
    assertEquals(List.of("a.x"), paths("$.[?(@.tags.. == 'q.r')].x"));
    assertEquals(List.of("b"), paths("$.[?(@.x == \"2\")]"));
    assertEquals(List.of(), paths("$.[?(@.x == '3')]"));
    assertEquals(List.of(), paths("$.c"));
    // findElement goes through findRbelPathMembers, so it rejects the same paths.
    assertThrows(IllegalArgumentException.class, () -> root.findElement("a.x"));
  }
}
