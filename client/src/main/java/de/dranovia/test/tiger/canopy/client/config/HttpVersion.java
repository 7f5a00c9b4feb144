package de.dranovia.test.tiger.canopy.client.config;

/**
 * HTTP protocol versions supported by the Canopy proxy.
 */
public enum HttpVersion {
  /** Let the client negotiate the version. */
  AUTO,
  /** Force HTTP/1.1. */
  HTTP_1_1,
  /** Force HTTP/2. */
  HTTP_2
}
