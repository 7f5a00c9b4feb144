/*
 * Checks how the global configuration stores YAML read under a prefix and how it answers reads of
 * it. Before each test the configuration is initialized and two YAML documents are read into the
 * defaults under the prefix "base". The tests then cover four things: flattened scalar lookups,
 * typed reads and their errors, beans built from a subtree, and placeholder resolution.
 */
package de.dranovia.test.tiger.common.config;

import static de.dranovia.test.tiger.common.config.ConfigurationValuePrecedence.DEFAULTS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JavaType;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TigerGlobalConfigurationTest {

  @BeforeEach
  void read() {
    // Both reads use the same precedence and prefix, so the second one replaces only base.a.n (1
    // becomes 2) and leaves list and text from the first; the tests rely on this order.
    TigerGlobalConfiguration.initialize();
    TigerGlobalConfiguration.readFromYaml("a:\n  n: 1\n  list: [x, y]\n  text: t\n", DEFAULTS, "base");
    TigerGlobalConfiguration.readFromYaml("a:\n  n: 2\n", DEFAULTS, "base");
  }

  @Test
  void scalarsAreStoredByDottedKeyAndALaterReadReplacesThem() {
    // List items are stored under index keys such as list.0 and list.1, and every value comes back
    // as a string.
    assertEquals(Map.of("n", "2", "list.0", "x", "list.1", "y", "text", "t"), TigerGlobalConfiguration.readMap("base.a"));
    assertEquals(Optional.of(2), TigerGlobalConfiguration.readIntegerOptional("base.a.n"));
    assertEquals(Optional.empty(), TigerGlobalConfiguration.readIntegerOptional("base.a.none"));
    // The value "t" exists but is not a number, so the read throws instead of returning empty.
    assertThrows(NumberFormatException.class, () -> TigerGlobalConfiguration.readIntegerOptional("base.a.text"));
    // base.a has only children and no value of its own, so reading it as a string throws.
    assertThrows(TigerConfigurationException.class, () -> TigerGlobalConfiguration.readString("base.a"));
  }

  @Test
  void beansAreBuiltFromTheSubtreeWithItsLists() {
    // The key parts "base" and "a" reach the same subtree as "base.a", and the indexed keys are
    // put back together as a real list.
    assertEquals(Optional.of(Map.of("n", "2", "list", List.of("x", "y"), "text", "t")),
        TigerGlobalConfiguration.instantiateConfigurationBean(Map.class, "base", "a"));
    assertEquals(Optional.empty(), TigerGlobalConfiguration.instantiateConfigurationBean(Map.class, "base.b"));
    JavaType listType = TigerGlobalConfiguration.getObjectMapper().getTypeFactory().constructType(List.class);
    // A missing path gives empty for a Map target but throws for a List target.
    assertThrows(TigerConfigurationException.class,
        () -> TigerGlobalConfiguration.instantiateConfigurationBean(listType, "base.b"));
  }

  @Test
  void placeholdersResolveToKeysOrJexlElseStay() {
    // Known keys and JEXL expressions are replaced, while an unknown key stays as literal text.
    assertEquals("n=2, sum=3, ${no.such.key}",
        TigerGlobalConfiguration.resolvePlaceholders("n=${base.a.n}, sum=${1 + 2}, ${no.such.key}"));
  }
}
