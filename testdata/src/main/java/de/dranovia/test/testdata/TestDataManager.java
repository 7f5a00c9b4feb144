package de.dranovia.test.testdata;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import de.dranovia.rbellogger.data.RbelElement;
import de.dranovia.rbellogger.util.RbelPathAble;
import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;
import de.dranovia.test.testdata.exceptions.TestDataInitializationException;
import de.dranovia.test.testdata.model.Patient;
import de.dranovia.test.tiger.common.config.TigerConfigurationException;
import de.dranovia.test.tiger.common.config.TigerGlobalConfiguration;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.assertj.core.util.VisibleForTesting;

/**
 * Process-wide holder of the test data tree. Only one instance exists per JVM: the first
 * initialize call creates it and it stays until reset. Later initialize calls only log a warning,
 * so the first set of folders and classpath flag win.
 */
@Slf4j
public class TestDataManager {

  /**
   * Prefix for every configuration key read back, so a node path "a.b" is read as "testdata.a.b".
   */
  public static final String TIGER_CONFIGURATION_BASE_PATH = "testdata";
  public static final String ALREADY_INITIALIZED =
      "Test data manager already initialized. Ignoring call.";

  /**
   * Written only inside synchronized static methods.
   */
  private static TestDataManager testDataManager;

  private final RbelElement testDataTreeRoot;

  /**
   * Initialize the TestDataManager without a given folder. Should be called before any other TDM
   * method. Repository and test data are then loaded from classpath.
   */
  public static void initialize() {
    // Goes through the synchronized overload, so concurrent first calls still create a single
    // instance.
    initializeWithClasspath(Set.of());
  }

  /**
   * Initialize the TestDataManager with a given folder. Should be called before any other TDM
   * method. The directory given in parameter {@code localFolder} is searched together with the
   * repository and test data located on the classpath.
   *
   * @param localFolder external folder which is searched for repository and test data, can be null
   */
  public static synchronized void initialize(final @CheckForNull File localFolder) {
    if (testDataManager == null) {
      // A null folder means classpath only, instead of failing on toPath.
      if (localFolder == null) {
        initializeWithClasspath(Set.of());
      } else {
        initializeWithClasspath(Set.of(localFolder.toPath()));
      }
    } else {
      log.warn(ALREADY_INITIALIZED);
    }
  }

  /**
   * Initialize the TestDataManager with a given set of folders. Should be called before any other
   * TDM method. The given folders are searched together with the testdata located on the classpath.
   *
   * @param locations set of external folders which are searched for test data
   * @return the initialized TestDataManager
   */
  public static synchronized TestDataManager initializeWithClasspath(
      final @Nonnull Set<Path> locations) {
    if (testDataManager == null) {
      // True means the classpath is searched in addition to the given locations.
      testDataManager = new TestDataManager(locations, true);
    } else {
      log.warn(ALREADY_INITIALIZED);
    }
    // Returns the existing instance even when it was built from other locations.
    return testDataManager;
  }

  /**
   * Initialize the TestDataManager with a given set of folders. Should be called before any other
   * TDM method. No test data is loaded from classpath but only from the given set of folders.
   *
   * @param locations set of external folders which are searched for test data
   */
  public static synchronized void initializeWithoutClasspath(final Set<Path> locations) {
    if (testDataManager == null) {
      testDataManager = new TestDataManager(locations, false);
    } else {
      log.warn(ALREADY_INITIALIZED);
    }
  }

  /**
   * Fails instead of creating an instance on demand, because the folders and classpath flag must
   * be chosen by an initialize call first.
   */
  public static synchronized TestDataManager getTestDataManager() {
    if (testDataManager == null) {
      throw new TestDataInitializationException(
          "Test data manager not initialized. Call initialize() first.");
    }
    return testDataManager;
  }

  @VisibleForTesting
  static synchronized void reset() {
    // used for tests only.
    testDataManager = null;
  }

  /**
   * Throws TestDataInitializationException before initialization.
   */
  public static RbelElement getTestDataRoot() {
    return getTestDataManager().testDataTreeRoot;
  }

  private TestDataManager(final @Nonnull Set<Path> externalFolders, boolean isLoadingFromClasspathEnabled) {
    // The tree is loaded once here; nothing in this class reloads it later.
    testDataTreeRoot = TestDataLoadStrategy.init(externalFolders, isLoadingFromClasspathEnabled);
  }

  /**
   * get property by RbelPath
   *
   * @param rbelPath path for data value
   * @return String value of data. If no value is found an exception is thrown.
   */
  public @Nonnull String getString(final @Nonnull String rbelPath) {
    try {
      // The RbelPath is first matched against the tree, then the matched node's path is read from
      // the global configuration under the testdata prefix. A path matching no element throws
      // NoSuchTestDataException from TestDataQuery, uncaught here.
      String resolvedPath = rbelToInternalPath(rbelPath);
      return TigerGlobalConfiguration.readString(resolvedPath);
    } catch (TigerConfigurationException e) {
      throw new NoSuchTestDataException("No test data found for path '%s'.".formatted(rbelPath), e);
    }
  }

  /**
   * Get property by RbelPath
   *
   * @param rbelPath path for data value
   * @return Integer value of data. If no value is found or it cannot be parsed as an integer an
   *     exception is thrown.
   */
  public int getInteger(final @Nonnull String rbelPath) {
    try {
      String resolvedPath = rbelToInternalPath(rbelPath);
      // An absent value becomes NoSuchTestDataException. A non-numeric value arrives as
      // NumberFormatException and is wrapped below.
      return TigerGlobalConfiguration.readIntegerOptional(resolvedPath)
          .orElseThrow(NoSuchTestDataException.forPath(rbelPath));
    } catch (NumberFormatException e) {
      throw new NoSuchTestDataException(
          "Data for path '%s' can't be parsed as integer.".formatted(rbelPath), e);
    }
  }

  /**
   * get property by RbelPath, the value will be converted to the given class.
   *
   * @param rbelPath path for data value
   * @param clazz class of data, class needs to be instantiable from Json
   * @param <C> type of data for class
   * @return value of RbelPath as class. If no value is found an exception is thrown.
   */
  public <C> @Nonnull C getClass(final @Nonnull String rbelPath, final @Nonnull Class<C> clazz) {
    try {
      String resolvedPath = rbelToInternalPath(rbelPath);
      return TigerGlobalConfiguration.instantiateConfigurationBean(clazz, resolvedPath)
          .orElseThrow(NoSuchTestDataException.forPath(rbelPath));
    } catch (TigerConfigurationException e) {
      throw new NoSuchTestDataException(
          "Can't get data for class '%s' and path '%s'.".formatted(clazz.getName(), rbelPath), e);
    }
  }

  /**
   * get property by RbelPath, the value will be converted to a list of the given class.
   *
   * @param rbelPath path for data value
   * @param clazz class of data, class needs to be instantiable from json
   * @param <C> type of data for class
   * @return the list of value elements of rbelpath as class. If no value is found an exception is
   *     thrown.
   */
  public <C> @Nonnull List<C> getClasses(
      final @Nonnull String rbelPath, final @Nonnull Class<C> clazz) {
    // Jackson needs the element type at runtime, because Class<C> alone gives only a raw List. So
    // a parameterized collection type is built.
    final ObjectMapper objectMapper = TigerGlobalConfiguration.getObjectMapper();
    final CollectionType collectionType =
        objectMapper.getTypeFactory().constructCollectionType(List.class, clazz);
    try {
      String resolvedPath = rbelToInternalPath(rbelPath);
      return TigerGlobalConfiguration.instantiateConfigurationBean(collectionType, resolvedPath);
    } catch (TigerConfigurationException e) {
      throw NoSuchTestDataException.forPath(rbelPath, e);
    }
  }

  /**
   * Gets a list of entities from a path like:
   *
   * <pre>
   * - entry:
   *    key: TestKey1
   *    name: Pete
   * - entry:
   *    key: TestKey2
   *    age: 20
   * </pre>
   *
   * @param rbelPath path to list of entities.
   * @param clazz type of entities
   * @return list of entities
   * @param <C> type parameter
   */
  public <C> List<C> getClassesFromList(
      final @Nonnull String rbelPath, final @Nonnull Class<C> clazz) {
    final ObjectMapper objectMapper = TigerGlobalConfiguration.getObjectMapper();
    final JavaType javaType = objectMapper.getTypeFactory().constructType(clazz);
    try {
      // A path may match several nodes, and each one is instantiated as a single C. Zero matches
      // give an empty list.
      var resolvedPaths = rbelToMultiplePaths(rbelPath);
      return resolvedPaths.stream()
          .map(path -> TigerGlobalConfiguration.<C>instantiateConfigurationBean(javaType, path))
          .toList();
    } catch (TigerConfigurationException e) {
      throw NoSuchTestDataException.forPath(rbelPath, e);
    }
  }

  /**
   * Throws NoSuchTestDataException when no element matches.
   */
  private static @Nonnull String rbelToInternalPath(final @Nonnull String rbelPath) {
    RbelElement elementByPath = TestDataQuery.findElementByPath(rbelPath);
    return prependTestData(elementByPath.findNodePath());
  }

  @Nonnull
  private static String prependTestData(@Nonnull String str) {
    return TIGER_CONFIGURATION_BASE_PATH + "." + str;
  }

  /**
   * Collected into a set in match order, so a node path matched twice yields one entry. For
   * example, node path "x.0" becomes "testdata.x.0".
   */
  private static @Nonnull Set<String> rbelToMultiplePaths(final @Nonnull String rbelPath) {
    return TestDataQuery.findElementsByPath(rbelPath).stream()
        .map(RbelPathAble::findNodePath)
        .map(TestDataManager::prependTestData)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Get the entries of a map of rbelPath to entries of a typed map with key type String.
   *
   * @param rbelPath rbelpath of a map of the actual type
   * @param clazz named valueType
   * @param <C> valueType for map
   * @return map of whose values were mapped to a clazz of the given type
   */
  public @Nonnull <C> Map<String, C> getClassesAsMap(
      final @Nonnull String rbelPath, final @Nonnull Class<C> clazz) {
    // Any failure, including type construction, is reported as NoSuchTestDataException with the
    // original as cause.
    try {
      final ObjectMapper objectMapper = TigerGlobalConfiguration.getObjectMapper();
      final MapType mapType =
          objectMapper.getTypeFactory().constructMapType(Map.class, String.class, clazz);
      return TigerGlobalConfiguration.instantiateConfigurationBean(mapType, rbelToInternalPath(rbelPath));
    } catch (Exception e) {
      throw NoSuchTestDataException.forPath(rbelPath, e);
    }
  }

  /**
   * Shortcut for getClass with the Patient model.
   */
  public @Nonnull Patient getPatient(final @Nonnull String rbelPath) {
    return getClass(rbelPath, Patient.class);
  }

  /**
   * Map keys are the String keys found at that path.
   */
  public @Nonnull Map<String, Patient> getPatients(final @Nonnull String rbelPath) {
    return getClassesAsMap(rbelPath, Patient.class);
  }
}
