/*
 * Runs the test data feature file through Cucumber's command line with the glue package and
 * expects exit status zero.
 */
package de.dranovia.test.tdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.cucumber.core.cli.Main;

import org.junit.jupiter.api.Test;

class TestDataStepsTest {

  @Test
  void englishAndGermanStepsPass() {
    assertEquals(0, Main.run("--glue", "de.dranovia.test.testdata.glue", "src/test/resources/features/testdata.feature"));
  }
}
