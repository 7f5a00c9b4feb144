/*
 * Builds trees of elements that carry facet objects, looked up by type, and evaluates RbelPath
 * expressions over them. findRbelPathMembers splits a path into steps and applies each step to
 * every element of the current set through select. select reaches children only through the map
 * facet, and a filter step runs a nested path search from each child. findNodePath walks parent
 * links upward and finds each key by identity in the parent's children. The parent reference is
 * set at construction, but the child must also be put into the parent's map facet, or findNodePath
 * throws.
 */
package de.dranovia.rbellogger.data;

import de.dranovia.rbellogger.data.core.RbelMapFacet;
import de.dranovia.rbellogger.data.core.RbelValueFacet;
import de.dranovia.rbellogger.util.RbelPathAble;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A node of a tree. Its facets give it children ({@link RbelMapFacet}) or a value
 * ({@link RbelValueFacet}).
 *
 * <p>An RbelPath starts with {@code $}, the element searched from; {@code .key} is a child,
 * {@code *} every child, {@code ..} the element and all below it, and
 * {@code [?(@.rel.path == 'text')]} the children for which an element that {@code rel.path}
 * reaches has that value.
 */
public class RbelElement implements RbelPathAble {

  /**
   * Group 1 is the relative path after @, matched lazily so the spaces before == stay out of it.
   * Group 2 is the opening quote, which the backreference \2 demands again as the closing quote,
   * and group 3 is the text. For [?(@.x == "2")] the groups are ".x", the double quote and "2".
   */
  private static final Pattern FILTER =
      Pattern.compile("\\[\\?\\(@(.*?)\\s*==\\s*(['\"])(.*)\\2\\)]");

  private final byte[] rawContent;
  private final RbelElement parentNode;
  /**
   * Kept in insertion order; getFacet returns the first facet that is an instance of the type, so
   * a later facet of the same type stays hidden while an earlier one exists.
   */
  private final List<Object> facets = new ArrayList<>();

  public RbelElement(byte[] rawContent, RbelElement parentNode) {
    this.rawContent = rawContent;
    this.parentNode = parentNode;
  }

  public void addFacet(Object facet) {
    facets.add(facet);
  }

  public boolean hasFacet(Class<?> type) {
    return getFacet(type).isPresent();
  }

  /**
   * isInstance also matches subclasses, so asking for a supertype returns the first facet of any
   * subtype.
   */
  public <F> Optional<F> getFacet(Class<F> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  public <F> F getFacetOrFail(Class<F> type) {
    return getFacet(type)
        .orElseThrow(() -> new NoSuchElementException("Element has no " + type.getSimpleName()));
  }

  /**
   * Removes every facet of the type and its subtypes, not just the one getFacet would return.
   */
  public void removeFacetsOfType(Class<?> type) {
    facets.removeIf(type::isInstance);
  }

  /**
   * An element without a map facet has no children, so every step applied to it selects nothing
   * rather than failing.
   */
  private Map<String, RbelElement> children() {
    return getFacet(RbelMapFacet.class).<Map<String, RbelElement>>map(RbelMapFacet::getChildNodes).orElse(Map.of());
  }

  @Override
  public String findNodePath() {
    if (parentNode == null) {
      return "";
    }
    // Compares by identity, not equals, so the key belongs to this very element; throws
    // NoSuchElementException if the parent's map does not hold it.
    final String key =
        parentNode.children().entrySet().stream()
            .filter(child -> child.getValue() == this)
            .map(Map.Entry::getKey)
            .findFirst()
            .orElseThrow();
    final String parentPath = parentNode.findNodePath();
    // The root adds nothing, so a child of the root is just its key, as "a", and its own child is
    // "a.x".
    return parentPath.isEmpty() ? key : parentPath + "." + key;
  }

  public Optional<RbelElement> findElement(String rbelPath) {
    return findRbelPathMembers(rbelPath).stream().findFirst();
  }

  public List<RbelElement> findRbelPathMembers(String rbelPath) {
    if (!rbelPath.startsWith("$")) {
      throw new IllegalArgumentException("An RbelPath starts with '$': " + rbelPath);
    }
    // Starts from this element alone; each step replaces the whole set with what it selects, so an
    // empty set stays empty.
    List<RbelElement> current = List.of(this);
    for (String step : steps(rbelPath.substring(1))) {
      // distinct drops elements that are reached twice, compared by identity since equals is not
      // overridden, and keeps the order in which they were first reached.
      current = current.stream().flatMap(element -> element.select(step)).distinct().toList();
    }
    return current;
  }

  /** Splits at dots outside brackets and quotes; ".." is a step of its own. */
  private static List<String> steps(String path) {
    // For ".a.[?(@.tags.. == 'q.r')].x" this yields "a", the whole filter and "x"; for "..x" it
    // yields ".." and "x".
    final List<String> steps = new ArrayList<>();
    int start = 0;
    while (start < path.length()) {
      if (path.startsWith("..", start)) {
        steps.add("..");
        start += 2;
      } else if (path.charAt(start) == '.') {
        start++;
      } else {
        int end = start;
        int depth = 0;
        char quote = 0;
        while (end < path.length() && (depth > 0 || quote != 0 || path.charAt(end) != '.')) {
          final char c = path.charAt(end++);
          if (quote != 0) {
            // Inside a quote, only the same quote character ends it, so dots and brackets in 'q.r'
            // do not split the step.
            quote = c == quote ? 0 : quote;
          } else if (c == '\'' || c == '"') {
            quote = c;
          } else if (c == '[' || c == ']') {
            depth += c == '[' ? 1 : -1;
          }
        }
        steps.add(path.substring(start, end));
        start = end;
      }
    }
    return steps;
  }

  private Stream<RbelElement> select(String step) {
    if (step.equals("..")) {
      // Yields this element first, then its descendants depth-first in map order; "$.a.tags.."
      // gives tags, tags.0 and tags.1.
      return Stream.concat(Stream.of(this), children().values().stream().flatMap(child -> child.select("..")));
    }
    if (step.equals("*")) {
      return children().values().stream();
    }
    final Matcher filter = FILTER.matcher(step);
    if (filter.matches()) {
      // A child is kept if any element reached by the relative path has a value whose toString
      // equals the text; for an empty relative path the search reaches the child itself.
      return children().values().stream()
          .filter(child -> child.findRbelPathMembers("$" + filter.group(1)).stream()
              .anyMatch(found -> found.getFacet(RbelValueFacet.class)
                  .filter(value -> value.getValue().toString().equals(filter.group(3)))
                  .isPresent()));
    }
    // A missing key gives an empty stream, so an unknown step ends in an empty result, not an
    // exception.
    return Stream.ofNullable(children().get(step));
  }

  /** One line per element, indented by depth: its key and its value, if it has one. */
  public String printTreeStructure() {
    return printTree("$", "");
  }

  /**
   * Each level indents by two more spaces, and an element without a value facet prints only its
   * key.
   */
  private String printTree(String key, String indent) {
    return indent + key + getFacet(RbelValueFacet.class).map(value -> ": " + value.getValue()).orElse("") + "\n"
        + children().entrySet().stream()
            .map(child -> child.getValue().printTree(child.getKey(), indent + "  "))
            .collect(Collectors.joining());
  }
}
