package de.dranovia.test.tiger.common.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dranovia.test.tiger.common.jexl.TigerJexlExecutor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.commons.jexl3.JexlException;
import org.yaml.snakeyaml.Yaml;

/**
 * Process-wide configuration. Every scalar is kept as a string under its dotted key; list entries
 * are keyed by their index, as in "testdata.patients.pat1.cards.0.iccsn".
 */
public class TigerGlobalConfiguration {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");
  private static final ObjectMapper OBJECT_MAPPER =
      new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  private static final Map<String, String> VALUES = new LinkedHashMap<>();

  private TigerGlobalConfiguration() {}

  /** Starts an empty configuration. */
  public static synchronized void initialize() {
    VALUES.clear();
  }

  public static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }

  /** Stores every scalar of the YAML below the base keys; a value read later replaces its key. */
  public static synchronized void readFromYaml(
      String yaml, ConfigurationValuePrecedence precedence, String... baseKeys) {
    store(String.join(".", baseKeys), new Yaml().load(yaml));
  }

  private static void store(String key, Object value) {
    if (value instanceof Map<?, ?> map) {
      map.forEach((childKey, child) -> store(key + "." + childKey, child));
    } else if (value instanceof List<?> list) {
      IntStream.range(0, list.size()).forEach(i -> store(key + "." + i, list.get(i)));
    } else if (value != null) {
      VALUES.put(key, value.toString());
    }
  }

  /** The keys below the prefix, without the prefix, with their values. */
  public static synchronized Map<String, String> readMap(String prefix) {
    final Map<String, String> result = new LinkedHashMap<>();
    VALUES.forEach(
        (key, value) -> {
          if (key.startsWith(prefix + ".")) {
            result.put(key.substring(prefix.length() + 1), value);
          }
        });
    return result;
  }

  private static synchronized String value(String key) {
    return VALUES.get(key);
  }

  public static String readString(String key) {
    final String value = value(key);
    if (value == null) {
      throw new TigerConfigurationException("No configuration value for key '" + key + "'");
    }
    return value;
  }

  /** Throws NumberFormatException when the value is not a number. */
  public static Optional<Integer> readIntegerOptional(String key) {
    return Optional.ofNullable(value(key)).map(Integer::valueOf);
  }

  /** Converts the value or subtree at the joined keys; empty when nothing is stored there. */
  public static <T> Optional<T> instantiateConfigurationBean(Class<T> type, String... keys) {
    return readTree(String.join(".", keys)).map(tree -> convert(tree, OBJECT_MAPPER.constructType(type)));
  }

  public static <T> T instantiateConfigurationBean(JavaType type, String... keys) {
    final String key = String.join(".", keys);
    return convert(
        readTree(key)
            .orElseThrow(() -> new TigerConfigurationException("No configuration value for key '" + key + "'")),
        type);
  }

  private static <T> T convert(Object tree, JavaType type) {
    try {
      return OBJECT_MAPPER.convertValue(tree, type);
    } catch (IllegalArgumentException e) {
      throw new TigerConfigurationException("Unable to build " + type + " from configuration", e);
    }
  }

  /** The value at the key, else its subtree as maps, with lists where the keys are indices. */
  private static synchronized Optional<Object> readTree(String key) {
    if (VALUES.containsKey(key)) {
      return Optional.of(VALUES.get(key));
    }
    final Map<String, Object> tree = new LinkedHashMap<>();
    readMap(key).forEach((path, value) -> put(tree, path.split("\\."), value));
    return tree.isEmpty() ? Optional.empty() : Optional.of(withLists(tree));
  }

  @SuppressWarnings("unchecked")
  private static void put(Map<String, Object> tree, String[] path, String value) {
    Map<String, Object> node = tree;
    for (int i = 0; i < path.length - 1; i++) {
      node = (Map<String, Object>) node.computeIfAbsent(path[i], unused -> new LinkedHashMap<>());
    }
    node.put(path[path.length - 1], value);
  }

  private static Object withLists(Object node) {
    if (!(node instanceof Map<?, ?> map)) {
      return node;
    }
    final Map<String, Object> result = new LinkedHashMap<>();
    map.forEach((key, child) -> result.put((String) key, withLists(child)));
    final boolean indexed =
        IntStream.range(0, result.size()).allMatch(i -> result.containsKey(String.valueOf(i)));
    return indexed
        ? IntStream.range(0, result.size()).mapToObj(i -> result.get(String.valueOf(i))).toList()
        : result;
  }

  /**
   * Each ${...} becomes the value of that configuration key, else the result of that JEXL
   * expression; else it stays as it is.
   */
  public static String resolvePlaceholders(String text) {
    return PLACEHOLDER
        .matcher(text)
        .replaceAll(match -> Matcher.quoteReplacement(resolve(match.group(1)).orElse(match.group())));
  }

  private static Optional<String> resolve(String expression) {
    final String value = value(expression);
    if (value != null) {
      return Optional.of(value);
    }
    try {
      return Optional.ofNullable(TigerJexlExecutor.evaluate(expression)).map(Object::toString);
    } catch (JexlException e) {
      return Optional.empty();
    }
  }
}
