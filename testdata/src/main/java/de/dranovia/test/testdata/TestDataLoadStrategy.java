/*
 * Builds the test data tree. YAML files from the classpath and from the given local folders are
 * read into TigerGlobalConfiguration under "testdata" with DEFAULTS precedence. Each flattened key
 * under "testdata" then becomes a path of map nodes in a new RbelElement tree whose leaves carry
 * the string values. Before a YAML document is handed to the configuration, the value of any map
 * entry with key "file" is replaced by the content of the file it names, read from the classpath
 * or relative to the local root folder. Errors reading YAML or walking folders become
 * TestDataInitializationException, while a failed "file" read only leaves an "ERROR:" text.
 */
package de.dranovia.test.testdata;

import de.dranovia.rbellogger.data.RbelElement;
import de.dranovia.rbellogger.data.RbelMultiMap;
import de.dranovia.rbellogger.data.core.RbelMapFacet;
import de.dranovia.rbellogger.data.core.RbelValueFacet;
import de.dranovia.test.testdata.exceptions.TestDataInitializationException;
import de.dranovia.test.tiger.common.config.ConfigurationValuePrecedence;
import de.dranovia.test.tiger.common.config.TigerConfigurationException;
import de.dranovia.test.tiger.common.config.TigerConfigurationKey;
import de.dranovia.test.tiger.common.config.TigerGlobalConfiguration;
import de.dranovia.test.tiger.common.jexl.TigerJexlExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Testdata loader for all yaml based test data. Test data can be loaded from different sources:
 *
 * <ul>
 *   <li>via classpath loading
 *   <li>via arbitrary local folder on the local filesystem
 * </ul>
 */
@Slf4j
class TestDataLoadStrategy {

  /**
   * Prefix under which loaded YAML is stored; init builds the tree from the same prefix.
   */
  public static final String TIGER_CONFIGURATION_BASE_PATH = "testdata";

  /**
   * Will init the test data module and return a rbel tree with the test data loaded
   *
   * @param externalFolders additional local folders to load testdata from
   * @param isLoadingFromClasspathEnabled Enables or disables classpath based loading of testdata
   */
  static RbelElement init(
      @Nonnull Set<Path> externalFolders, boolean isLoadingFromClasspathEnabled) {
    final var testDataLoadStrategy = new TestDataLoadStrategy();
    // Runs before any YAML is added to the global configuration.
    TigerGlobalConfiguration.initialize();

    if (isLoadingFromClasspathEnabled) {
      testDataLoadStrategy.readTestDataFromClassPath();
    }
    // Local folders are read after the classpath, in the iteration order of the set; all sources
    // use DEFAULTS precedence.
    externalFolders.forEach(e -> testDataLoadStrategy.readLocalTestData(e.toFile()));

    // Registers the toolbox classes so that expressions such as ${td.kvnr(...)} and
    // ${pojo.patient(...)} can be resolved.
    TigerJexlExecutor.registerAdditionalNamespace("td", TestDataJexlRbelToolbox.class);
    TigerJexlExecutor.registerAdditionalNamespace("pojo", TestDataJexlPojoToolbox.class);

    if (log.isDebugEnabled()) {
      log.debug("Testdata read in:");
      TigerGlobalConfiguration.readMap("testdata")
          .forEach((k, v) -> log.debug("  {} -> '{}'", k, v));
    }

    // The root has no content and no parent; its empty map facet lets createNodeIfNotExists attach
    // children.
    final RbelElement testDataTreeRoot = new RbelElement(null, null);
    testDataTreeRoot.addFacet(new RbelMapFacet(new RbelMultiMap<>()));

    // Each key is split on dots, so "patients.pat1.persondata.kvnr" becomes the node chain
    // patients, pat1, persondata, kvnr, with the value on kvnr.
    TigerGlobalConfiguration.readMap("testdata")
        .forEach(
            (key, value) -> {
              final TigerConfigurationKey asTigerKey =
                  new TigerConfigurationKey(key.split("\\."));
              testDataLoadStrategy.createNodeIfNotExists(testDataTreeRoot, asTigerKey, value);
            });

    if (log.isTraceEnabled()) {
      log.atTrace()
          .setMessage("Testdata tree:\n{}")
          .addArgument(testDataTreeRoot::printTreeStructure)
          .log();
    }

    return testDataTreeRoot;
  }

  /**
   * When enabled, classpath data is mandatory. Each file passes through enrichWithFileContent with
   * a null folder, so its "file" references are read from the classpath.
   */
  private void readTestDataFromClassPath() {
    final Map<String, String> testDataFiles =
        getYamlFilesFromClasspath("de.dranovia.test.testdata");
    if (testDataFiles.isEmpty()) {
      throw new TestDataInitializationException("No test data yaml files found in classpath");
    }
    for (var file : testDataFiles.entrySet()) {
      try {
        String yaml = enrichWithFileContent(file.getValue(), null);
        TigerGlobalConfiguration.readFromYaml(
            yaml, ConfigurationValuePrecedence.DEFAULTS, TIGER_CONFIGURATION_BASE_PATH);
      } catch (TigerConfigurationException | YAMLException e) {
        // A single bad file aborts the whole load, and the message names that file.
        throw new TestDataInitializationException(
            "Could not load test data from classpath: " + file.getKey(), e);
      }
    }
  }

  /**
   * A null folder is ignored silently, and a missing path or a non-folder only logs a warning. The
   * walk is recursive and accepts only names ending in ".yaml" in any case, not ".yml".
   */
  private void readLocalTestData(File localRootFolder) {
    if (localRootFolder == null) {
      return;
    }
    if (localRootFolder.exists() && localRootFolder.isDirectory()) {
      try (final Stream<Path> files = Files.walk(Paths.get(localRootFolder.getAbsolutePath()))) {
        files
            .filter(file -> Files.isRegularFile(file))
            .filter(path -> path.toString().toLowerCase().endsWith(".yaml"))
            .forEach(
                path -> {
                  try {
                    log.info("Reading from local testdata file: {}", path);
                    String yamlStr = Files.readString(path);
                    yamlStr = enrichWithFileContent(yamlStr, localRootFolder);
                    TigerGlobalConfiguration.readFromYaml(
                        yamlStr, ConfigurationValuePrecedence.DEFAULTS, TIGER_CONFIGURATION_BASE_PATH);
                  } catch (IOException
                      | FileSystemNotFoundException
                      | TigerConfigurationException
                      | YAMLException e) {
                    // This runtime exception leaves the forEach unchanged, because the outer catch
                    // handles only IOException.
                    throw new TestDataInitializationException(
                        "Could not load local test data file: " + path, e);
                  }
                });
      } catch (IOException e) {
        throw new TestDataInitializationException(
            "Unexpected Error while traversing through local testdata folder: "
                + localRootFolder.getAbsolutePath(),
            e);
      }
    } else {
      log.warn(
          "Local testdata folder does not exist or is not a folder: {} IGNORING ...",
          localRootFolder.getAbsolutePath());
    }
  }

  /**
   * Walks the key one segment at a time from startRoot, reusing existing child nodes and creating
   * missing ones. Only the last segment receives the value. Nodes keep their map facet, so a node
   * can hold both a value and children when one key is a prefix of another.
   */
  private void createNodeIfNotExists(RbelElement startRoot, TigerConfigurationKey startKey, String value) {
    var parent = startRoot;
    for (int i = 0; i < startKey.size(); i++) {
      var rootKey = startKey.get(i);
      var children =
          parent
              .getFacetOrFail(RbelMapFacet.class)
              .getChildNodes();
      var currentNode =
          children.computeIfAbsent(
              rootKey.getValue(), createNodeWithParent(parent));
      boolean isLastNode = startKey.size() - 1 == i;
      if (isLastNode) {
        // The old value facet is removed first, so a repeated key keeps only the latest value.
        if (currentNode.hasFacet(RbelValueFacet.class)) {
          currentNode.removeFacetsOfType(RbelValueFacet.class);
        }
        currentNode.addFacet(RbelValueFacet.of(value));
      }
      parent = currentNode;
    }
  }

    /**
     * The key argument is ignored, because the name lives only in the parent's map. The empty map
     * facet lets the node take children later.
     */
    private Function<String, RbelElement> createNodeWithParent(RbelElement parent) {
        return unused -> {
            final RbelElement newNode = new RbelElement(null, parent);
            newNode.addFacet(new RbelMapFacet(new RbelMultiMap<>()));
            return newNode;
        };
    }

    /**
     * Round-trips the text through SnakeYAML (parse, substitute, dump), so the formatting and
     * comments of the input are not kept in the result.
     */
    private String enrichWithFileContent(String yamlStr, File localRootFolder) {
        Yaml yaml = new Yaml();

        // Load the YAML content
        Map<String, Object> data = yaml.load(yamlStr);
        // An empty or comment-only file holds no document and is passed on as it is
        if (data == null) {
            return yamlStr;
        }

        // Traverse and modify the content
        substituteFileContent(data, localRootFolder);

        // Dump the modified content back to a YAML string
        return yaml.dump(data);
    }

    /**
     * Recurses into nested maps and into maps that sit directly inside lists. Nested lists and
     * scalar list items are not searched. Putting a new value for an existing key changes no
     * structure, so the iteration goes on. A "file" value must be a String, or the cast fails.
     */
    private void substituteFileContent(Map<String, Object> data, File localRootFolder) {
        final String FILE_KEY = "file";
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().equals(FILE_KEY)) {
                String fileName = (String) entry.getValue();
                String fileContent = readFileContent(fileName, localRootFolder);
                data.put(FILE_KEY, fileContent);
            } else if (entry.getValue() instanceof Map) {
                substituteFileContent((Map<String, Object>) entry.getValue(), localRootFolder);
            } else if (entry.getValue() instanceof List) {
                for (Object listEntry : (List<?>) entry.getValue()) {
                    if (listEntry instanceof Map) {
                        substituteFileContent((Map<String, Object>) listEntry, localRootFolder);
                    }
                }
            }
        }
    }

  private String readFileContent(String fileName, File localRootFolder) {
    try {
      // A null root marks classpath data, because readTestDataFromClassPath passes null.
      if (localRootFolder == null) {
        return readFileContentFromClasspath(fileName);
      } else {
        // The name is resolved against the local root folder, not against the folder of the YAML
        // file that refers to it.
        return Files.readString(Path.of(localRootFolder.getAbsolutePath(), fileName));
      }
    } catch (Exception e) {
      log.error("Error reading file: " + fileName, e);
      return "ERROR: " + e.getMessage();
    }
  }

  private String readFileContentFromClasspath(String fileName) throws IOException {
    // Class.getResourceAsStream treats names without a leading "/" as relative to this class's
    // package. The content is decoded as UTF-8, like the YAML files. The exception for a missing
    // resource ends up as an "ERROR:" value in readFileContent.
    try (final InputStream resourceAsStream = getClass().getResourceAsStream(fileName)) {
      if (resourceAsStream == null) {
        throw new TestDataInitializationException(
            "Unable to open InputStream for file '%s'".formatted(fileName));
      }
      return new String(resourceAsStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public Map<String, String> getYamlFilesFromClasspath(String packageName) {
    try {
      // For example, "de.dranovia.test.testdata" becomes "/de/dranovia/test/testdata". getResource
      // returns only the first matching root.
      packageName = "/" + packageName.replace(".", "/");
      // The leading "/" makes getResource treat the name as absolute, not relative to this class's
      // package.
      URL url = getClass().getResource(packageName);
      if (url == null) {
        throw new TestDataInitializationException(
            "Unable to read yaml file list from classpath for package " + packageName + " (NULL)");
      }
      URI uri = url.toURI();
      if (uri.getScheme().equals("jar")) {
        // The jar file system is closed when this block ends, so collectYamlResources must finish
        // reading every file first.
        try (FileSystem fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap())) {
          return collectYamlResources(fileSystem.getPath(packageName));
        }
      } else {
        return collectYamlResources(Paths.get(uri));
      }
    } catch (URISyntaxException | IOException e) {
      throw new TestDataInitializationException(
          "Unable to read yaml file list from classpath for package " + packageName, e);
    }
  }

  /**
   * Walks recursively and accepts ".yaml" and ".yml" files, keyed by their path string. A checked
   * exception cannot leave the lambda, so the first IOException is stored and the remaining files
   * are skipped.
   */
  private Map<String, String> collectYamlResources(Path rootPath) throws IOException {
    AtomicReference<Exception> exception = new AtomicReference<>();
    try (Stream<Path> walk = Files.walk(rootPath)) {

      // Contents are read eagerly while the file system is still open
      Map<String, String> yamlResources = new HashMap<>();

      walk.filter(fileName -> fileName.toString().endsWith(".yaml")
                      || fileName.toString().endsWith(".yml"))
              .forEach(fileName -> {
                  if (exception.get() == null) {
                      log.info("Reading classpath yaml " + fileName);
                      try {
                          yamlResources.put(fileName.toString(), Files.readString(fileName, StandardCharsets.UTF_8));
                      } catch (IOException e) {
                          exception.set(e);
                      }
                  }
              });
      // The stored failure is rethrown after the walk, wrapped with the original cause.
      if (exception.get() != null) {
        throw new TestDataInitializationException(
            "Failure while reading from classpath yaml", exception.get());
      }
      return yamlResources;
    }
  }
}
