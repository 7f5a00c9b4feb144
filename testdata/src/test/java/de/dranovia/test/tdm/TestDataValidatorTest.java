/*
 * Runs the validator's main on the shipped test data and expects it to finish without throwing.
 */
package de.dranovia.test.tdm;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import de.dranovia.test.testdata.validation.TestDataValidator;

import org.junit.jupiter.api.Test;

class TestDataValidatorTest {

  @Test
  void theShippedDataPasses() {
    assertDoesNotThrow(() -> TestDataValidator.main());
  }
}
