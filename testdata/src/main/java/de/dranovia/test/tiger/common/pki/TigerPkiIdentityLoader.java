/*
 * Reads PKCS#12 bytes from a classpath resource or a file and returns the certificate and private
 * key of the first key entry. It tries each password of a fixed list in order. Both entry points
 * read the whole content into memory and pass it to load, which builds a fresh KeyStore for each
 * attempt.
 */
package de.dranovia.test.tiger.common.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/** Loads the first key entry of a PKCS#12 file, trying a short list of common passwords. */
public class TigerPkiIdentityLoader {

  /**
   * Tried in list order; the first password that opens the store and finds a key entry wins.
   */
  private static final List<String> PASSWORDS = List.of("00", "123456", "changeit");

  private TigerPkiIdentityLoader() {}

  /** The location is "classpath:" and a resource name, or a file path. */
  @SneakyThrows
  public static TigerPkiIdentity loadRbelPkiIdentity(String location) {
    if (!location.startsWith("classpath:")) {
      return loadRbelPkiIdentityWithGuessedPassword(new File(location));
    }
    // A leading slash is dropped because ClassLoader resource names have none, so
    // "classpath:/x.p12" and "classpath:x.p12" load the same resource.
    final String resource = location.substring("classpath:".length()).replaceFirst("^/", "");
    try (InputStream in = TigerPkiIdentityLoader.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new IllegalArgumentException("No PKCS#12 file " + location);
      }
      return load(location, in.readAllBytes());
    }
  }

  @SneakyThrows
  public static TigerPkiIdentity loadRbelPkiIdentityWithGuessedPassword(File file) {
    return load(file.toString(), Files.readAllBytes(file.toPath()));
  }

  private static TigerPkiIdentity load(String name, byte[] content) {
    for (String password : PASSWORDS) {
      try {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(content), password.toCharArray());
        // If a store opens but holds no key entry, the loop falls through to the next password.
        for (String alias : Collections.list(keyStore.aliases())) {
          if (keyStore.isKeyEntry(alias)) {
            return new TigerPkiIdentity(
                (X509Certificate) keyStore.getCertificate(alias),
                (PrivateKey) keyStore.getKey(alias, password.toCharArray()));
          }
        }
      } catch (IOException | GeneralSecurityException e) {
        // wrong password: try the next one
      }
    }
    // Reached when no password opens the content, or when no opened store has a key entry; the
    // name tells the caller which input failed.
    throw new IllegalArgumentException("Unable to open PKCS#12 file " + name + " with any known password");
  }
}
