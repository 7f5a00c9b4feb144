/*
 * Checks the YAML test data files against JSON schemas and then checks references between the
 * loaded test data, logging the results and throwing ValidationException on the first failure.
 * main runs validateSchemes for four folders (patients, health care providers, institutions and
 * insurances), each against its own schema file, and then runs validateData. validateData reads
 * patients and insurances from TestDataJexlPojoToolbox and checks each patient's insurance key and
 * card ICCSNs, collecting every problem before failing once. All paths are relative, so they
 * resolve against the working directory.
 */
package de.dranovia.test.testdata.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;

import de.dranovia.test.testdata.PkiRepository;
import de.dranovia.test.testdata.TestDataJexlPojoToolbox;
import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.model.InsurancesRepository;
import de.dranovia.test.testdata.model.Patient;
import de.dranovia.test.testdata.model.PatientsRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Slf4j
public class TestDataValidator {

  /**
   * The four schema checks run in sequence, so an invalid file in one folder stops main before
   * later folders or validateData are reached.
   */
  public static void main(String... args) {

    TestDataManager.initialize();

    log.info("Validating patients...");
    validateSchemes(
        Path.of("src/main/resources/de/dranovia/test/testdata/schemes/dranovia-test-patients.json"),
        Path.of("src/main/resources/de/dranovia/test/testdata/patient"));

    log.info("Validating health care providers...");
    validateSchemes(
        Path.of("src/main/resources/de/dranovia/test/testdata/schemes/dranovia-test-hcps.json"),
        Path.of("src/main/resources/de/dranovia/test/testdata/hcp"));

    log.info("Validating health care provider institutions...");
    validateSchemes(
        Path.of("src/main/resources/de/dranovia/test/testdata/schemes/dranovia-test-hcpis.json"),
        Path.of("src/main/resources/de/dranovia/test/testdata/institution"));

    log.info("Validating insurances...");
    validateSchemes(
        Path.of("src/main/resources/de/dranovia/test/testdata/schemes/dranovia-test-insurances.json"),
        Path.of("src/main/resources/de/dranovia/test/testdata/insurance"));

    // validateData runs only after every YAML file in the four folders has passed its schema
    // check.
    validateData();
  }

  @SneakyThrows
  private static void validateSchemes(Path jsonScheme, Path yamlFolder) {
    // SafeConstructor limits loading to standard YAML types such as maps, lists and scalars, which
    // is what the JSON conversion below expects; this Yaml instance and the schema are built once
    // and reused for every file in the folder.
    final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
    final ObjectMapper objectMapper = new ObjectMapper();

    final var schemaString = new String(Files.readAllBytes(jsonScheme));
    final JsonNode schemaNode = objectMapper.readTree(schemaString);
    final JsonSchemaFactory schemaFactory = JsonSchemaFactory.byDefault();
    final JsonSchema schema = schemaFactory.getJsonSchema(schemaNode);

    // Matches names ending in "yaml" in any letter case, so "a.yaml" and "B.YAML" are checked but
    // "c.yml" is skipped; subfolders are not descended into.
    final List<Path> yamlFiles =
        Arrays.stream(yamlFolder.toFile().listFiles())
            .filter(file -> file.getName().toLowerCase().endsWith("yaml"))
            .map(file -> Path.of(file.toURI()))
            .toList();
    yamlFiles.forEach(
        yamlFile -> {
          String yamlString;
          try {
            yamlString = new String(Files.readAllBytes(yamlFile));
          } catch (IOException e) {
            throw new ValidationException("Unable to read from yaml file '" + yamlFile + "'", e);
          }
          final Object yamlObject = yaml.load(yamlString);
          // Jackson turns the loaded maps, lists and scalars into a JSON tree so that the JSON
          // schema library can validate YAML content.
          final JsonNode jsonNode = objectMapper.convertValue(yamlObject, JsonNode.class);
          // validateUnchecked reports problems in the returned report instead of throwing a
          // checked exception.
          final ProcessingReport report = schema.validateUnchecked(jsonNode, false);
          if (report.isSuccess()) {
            log.info("YAML document {} is valid.", yamlFile.toFile().getAbsoluteFile());
          } else {
            log.error("YAML document {} is INVALID.", yamlFile.toFile().getAbsoluteFile());
            report.forEach(
                msg -> {
                  // only messages more severe than warnings are logged
                  if (msg.getLogLevel().ordinal() > LogLevel.WARNING.ordinal()) {
                    log.error(msg.getMessage(), msg.asException());
                  }
                });
            // Throwing inside forEach ends the loop, so the files after the first invalid one are
            // not checked.
            throw new ValidationException(
                "YAML document " + yamlFile.toFile().getAbsoluteFile() + " is INVALID");
          }
        });
  }

  /**
   * Unlike validateSchemes, this gathers one message per faulty patient and throws once with all
   * of them, so a single run lists every broken reference.
   */
  public static void validateData() {
    final PatientsRepository patientRepo = TestDataJexlPojoToolbox.getPatientsRepository();
    final InsurancesRepository insuranceRepo = TestDataJexlPojoToolbox.getInsurancesRepository();
    final PkiRepository pkiRepo = new PkiRepository();

    log.info("Validating property values of patients...");
    final List<String> validationErrors =
        patientRepo.getPatients().entrySet().stream()
            .map(
                entry -> {
                  final Patient patient = entry.getValue();
                  final String identifier =
                      "Patient "
                          + entry.getKey()
                          + " with kvnr "
                          + patient.getPersonData().getKvnr();
                  // The insurance check comes first and returns straight away, so a patient with
                  // an unknown insurance gets no card check and no card messages.
                  if (!insuranceRepo
                      .getInsurances()
                      .containsKey(patient.getPersonData().getInsurance())) {
                    return identifier
                        + " has unknown insurance "
                        + patient.getPersonData().getInsurance();
                  }
                  final List<String> cardErrors =
                      patient.getCards().stream()
                          .map(
                              card -> {
                                try {
                                  // The identity lookup serves only as an existence check: its
                                  // result is discarded, and any exception counts as a bad card,
                                  // with its message kept.
                                  pkiRepo.getIdentityByIccsn(card.getIccsn());
                                  return null;
                                } catch (Exception e) {
                                  return e.getMessage();
                                }
                              })
                          .filter(Objects::nonNull)
                          .toList();
                  if (!cardErrors.isEmpty()) {
                    // A patient with two unresolvable cards yields one string: the identifier, a
                    // line break, then both exception messages joined by ", ".
                    return identifier + " has invalid card refs: \n" + String.join(", ", cardErrors);
                  }
                  return null;
                })
            .filter(Objects::nonNull)
            .toList();
    if (!validationErrors.isEmpty()) {
      validationErrors.forEach(log::error);
      // The list's toString puts the messages in square brackets, separated by commas, after a
      // line break.
      throw new ValidationException("Validation failed - \n" + validationErrors + "\n");
    }
    log.info("All validations succeeded!");
  }
}
