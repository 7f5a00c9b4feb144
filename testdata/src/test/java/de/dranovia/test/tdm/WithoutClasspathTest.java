/*
 * Checks that the manager refuses use before initialization, and that initializing from folders
 * alone yields only their data, here a single patient.
 */
package de.dranovia.test.tdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.exceptions.TestDataInitializationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WithoutClasspathTest {

  @Test
  void usableOnlyAfterInitializeAndThenWithTheLocalDataAlone(@TempDir Path folder) throws IOException {
    assertThrows(TestDataInitializationException.class, TestDataManager::getTestDataManager);
    Files.writeString(folder.resolve("solo.yaml"), "patients:\n  solo:\n    persondata:\n      kvnr: A1\n");
    // Only the folder's YAML is loaded; the shipped classpath data is skipped.
    TestDataManager.initializeWithoutClasspath(Set.of(folder));
    // The shipped patients are absent, so solo is the only key.
    assertEquals(Set.of("solo"), TestDataManager.getTestDataManager().getPatients("$.patients").keySet());
  }
}
