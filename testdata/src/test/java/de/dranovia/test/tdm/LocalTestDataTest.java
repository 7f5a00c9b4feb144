/*
 * Checks that initializing from a folder adds its YAML to the classpath data. A file key yields
 * the named file's content, a YAML holding only a comment does no harm, and the shipped patient
 * pat1 stays readable. The added patient names an unknown insurance, and the validator must report
 * it with the patient id and KVNR.
 */
package de.dranovia.test.tdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.validation.TestDataValidator;
import de.dranovia.test.testdata.validation.ValidationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalTestDataTest {

  @Test
  void aLocalFolderAddsDataWithFileContentAndItsUnknownInsuranceFailsValidation(@TempDir Path folder)
      throws IOException {
    Files.writeString(folder.resolve("letter.txt"), "Dear patient");
    // Holds only a comment, so it parses to no data and must not break initialization.
    Files.writeString(folder.resolve("empty.yaml"), "# nothing yet\n");
    Files.writeString(folder.resolve("extra.yaml"), """
        patients:
          pat3:
            persondata:
              kvnr: Z330733638
              insurance: nowhere
            letter:
              file: letter.txt
        """);
    TestDataManager.initialize(folder.toFile());
    var tdm = TestDataManager.getTestDataManager();
    // The file key gives back the text of letter.txt from the folder, not the name of the file.
    assertEquals("Dear patient", tdm.getString("$.patients.pat3.letter.file"));
    // Classpath data is still there next to the folder's data.
    assertEquals("X110511416", tdm.getString("$.patients.pat1.persondata.kvnr"));
    var e = assertThrows(ValidationException.class, TestDataValidator::validateData);
    assertTrue(e.getMessage().contains("Patient pat3 with kvnr Z330733638 has unknown insurance nowhere"));
  }
}
