/*
 * Finds PKI identities in classpath resources under one fixed resource directory by matching file
 * names that contain an ICCSN or Telematik id, a PkiType and, optionally, a variant. Every public
 * lookup delegates to the private four-argument getIdentity. The shorter forms default to
 * C_CH_AUT_E256 with no variant. The entity lookups resolve each card's ICCSN to one identity, so
 * one card without a matching file makes the whole call fail.
 */
package de.dranovia.test.testdata;

import de.dranovia.test.testdata.exceptions.NoSuchTestDataException;
import de.dranovia.test.testdata.model.Hcp;
import de.dranovia.test.testdata.model.Hcpi;
import de.dranovia.test.testdata.model.Patient;
import de.dranovia.test.tiger.common.pki.TigerPkiIdentity;
import de.dranovia.test.tiger.common.pki.TigerPkiIdentityLoader;

import java.io.File;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PkiRepository {

  /**
   * Constant names go into the file name pattern through their toString, so each constant must be
   * spelled exactly as in the resource file names, e.g. C_HP_AUT_E256.
   */
  public enum PkiType {
    C_CH_AUT_E256,
    C_CH_AUT_R2048,
    C_SMCB_AUT_R2048_X509,
    C_SMCB_ENC_R2048_X509,
    C_SMCB_HCI_AUT_E256,
    C_SMCB_HCI_ENC_E256,
    C_SMCB_HCI_OSIG_E256,
    C_SMCB_OSIG_R2048_X509,
    C_HP_AUT_E256,
    C_HP_AUT_R2048,
    C_HP_ENC_E256,
    C_HP_ENC_R2048,
    C_HP_QES_E256,
    C_HP_QES_R2048
  }

  public TigerPkiIdentity getIdentityByIccsn(String iccsn) {
    return getIdentity("de/dranovia/test/testdata/pki", iccsn);
  }

  public TigerPkiIdentity getIdentityByIccsn(String iccsn, PkiType pkiType, String variant) {
    return getIdentity("de/dranovia/test/testdata/pki", iccsn, pkiType, variant);
  }

  /**
   * Telematik ids use the same file name search as ICCSNs, so the id must appear in the resource
   * file name; the error message still says "iccsn".
   */
  public TigerPkiIdentity getIdentitiesViaTelematikId(String telematikId) {
    return getIdentity("de/dranovia/test/testdata/pki", telematikId);
  }

  public TigerPkiIdentity getIdentitiesViaTelematikId(String telematikId, PkiType pkiType, String variant) {
    return getIdentity("de/dranovia/test/testdata/pki", telematikId, pkiType, variant);
  }

  /**
   * The result keeps the order of the cards and is unmodifiable, because Stream.toList returns an
   * unmodifiable list.
   */
  public List<TigerPkiIdentity> getIdentitiesFor(Patient patient) {
    return patient.getCards().stream()
        .map(card -> getIdentityByIccsn(card.getIccsn()))
        .toList();
  }

  public List<TigerPkiIdentity> getIdentitiesFor(Hcp hcp) {
    return hcp.getCards().stream()
        .map(card -> getIdentityByIccsn(card.getIccsn()))
        .toList();
  }

  public List<TigerPkiIdentity> getIdentitiesFor(Hcpi hcpi) {
    return hcpi.getCards().stream()
        .map(card -> getIdentityByIccsn(card.getIccsn()))
        .toList();
  }

  private TigerPkiIdentity getIdentity(
      String resourcePackage,
      String iccsn) {
    // A blank variant selects the pattern without a variant suffix.
    return getIdentity(resourcePackage, iccsn, PkiType.C_CH_AUT_E256, "");
  }

  /**
   * SneakyThrows lets IOException and URISyntaxException from resource access propagate unchecked.
   */
  @SneakyThrows
  private TigerPkiIdentity getIdentity(
      String resourcePackage,
      String iccsn,
      PkiType type,
      String variant) {
    final ClassLoader loader = PkiRepository.class.getClassLoader();
    // getResources returns every classpath root that holds this directory, for example each jar
    // plus a build output folder.
    final Enumeration<URL> urienum = loader.getResources(resourcePackage);
    final List<TigerPkiIdentity> identities = new ArrayList<>();
    TigerPkiIdentity identity = null;
    final String filepattern;
    // For example, iccsn "123", type C_HP_AUT_E256 and variant "EXPIRED" give
    // "123-C_HP_AUT_E256-EXPIRED", and a blank variant gives "123-C_HP_AUT_E256". Matching uses
    // contains, so the short pattern also matches files that carry a variant, and the first one
    // found is used.
    if (variant.isBlank()) {
      filepattern = iccsn + "-" + type;
    } else {
      filepattern = iccsn + "-" + type + "-" + variant;
    }
    // The search stops at the first root that yields a match; later roots are not searched.
    while (urienum.hasMoreElements() && identity == null) {
      URL url = urienum.nextElement();
      if (url.getProtocol().equals("jar")) {
        final Map<String, String> env = Map.of("create", "true");
        try (FileSystem fileSystem = FileSystems.newFileSystem(url.toURI(), env)) {
          // Inside a jar the walk is recursive and matches on the full path string; the path is
          // then loaded with a "classpath:" prefix.
          try (Stream<Path> walk = Files.walk(fileSystem.getPath(resourcePackage))) {
            identity =
                walk.filter(path -> path.toString().contains(filepattern))
                    .findFirst()
                    .map(
                        path ->
                            TigerPkiIdentityLoader.loadRbelPkiIdentity("classpath:" + path))
                    .orElse(null);
          }
        }
      } else {
        // For a directory root, only the direct children are checked, not subfolders; listFiles
        // returns null if the URL is not a directory.
        final File[] files = new File(url.toURI()).listFiles();
        if (files != null) {
          identity =
              Arrays.stream(files)
                  .filter(file -> file.getName().contains(filepattern))
                  .findFirst()
                  .map(TigerPkiIdentityLoader::loadRbelPkiIdentityWithGuessedPassword)
                  .orElse(null);
        }
      }
    }
    // Reached when no root produced a matching file.
    if (identity == null) {
      throw new NoSuchTestDataException("No pki files for iccsn " + iccsn + " found");
    }
    return identity;
  }
}
