/*
 * Checks identity lookup in the PKI repository after loading the classpath test data: by ICCSN, by
 * a patient's cards, by telematik ID with a key type, and a NoSuchTestDataException for an unknown
 * ICCSN. A second test gives the loader three bytes that are no PKCS#12 store and expects the
 * error message to name the file.
 */
package de.dranovia.test.tdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dranovia.test.testdata.PkiRepository;
import de.dranovia.test.testdata.PkiRepository.PkiType;
import de.dranovia.test.testdata.TestDataJexlPojoToolbox;
import de.dranovia.test.testdata.TestDataManager;
import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;
import de.dranovia.test.tiger.common.pki.TigerPkiIdentity;
import de.dranovia.test.tiger.common.pki.TigerPkiIdentityLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PkiRepositoryTest {

  private final PkiRepository pki = new PkiRepository();

  /**
   * Identities are compared by the distinguished name of the certificate subject, which in this
   * data is "CN=" followed by the ICCSN.
   */
  private static String subject(TigerPkiIdentity identity) {
    return identity.getCertificate().getSubjectX500Principal().getName();
  }

  @Test
  void identitiesPerIccsnPatientAndTelematikId() {
    TestDataManager.initialize();
    assertEquals("CN=80276000000000000021", subject(pki.getIdentityByIccsn("80276000000000000021")));
    // The expected order follows the order of pat1's cards.
    assertEquals(
        List.of("CN=80276000000000000011", "CN=80276000000000000012"),
        pki.getIdentitiesFor(new TestDataJexlPojoToolbox().patient("pat1")).stream()
            .map(PkiRepositoryTest::subject)
            .toList());
    var identity = pki.getIdentitiesViaTelematikId("1-1000000001", PkiType.C_HP_AUT_E256, "");
    // The key found for this key type must be an elliptic-curve key.
    assertEquals("EC", identity.getPrivateKey().getAlgorithm());
    assertThrows(NoSuchTestDataException.class, () -> pki.getIdentityByIccsn("80276999999999999999"));
  }

  @Test
  void aFileThatNoPasswordOpensFailsNamingIt(@TempDir Path folder) throws IOException {
    // No password in the loader's list can open these bytes, so loading ends in its final
    // exception.
    var file = Files.write(folder.resolve("broken.p12"), new byte[] {1, 2, 3}).toFile();
    var e = assertThrows(
        IllegalArgumentException.class, () -> TigerPkiIdentityLoader.loadRbelPkiIdentityWithGuessedPassword(file));
    assertTrue(e.getMessage().contains(file.toString()));
  }
}
