package de.dranovia.test.tiger.common.pki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.Value;

/** A certificate and its private key. */
@Value
public class TigerPkiIdentity {
  X509Certificate certificate;
  PrivateKey privateKey;
}
