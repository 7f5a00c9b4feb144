package de.dranovia.test.tiger.common.config;

/** Unchecked: a configuration value is absent or can't be converted. */
public class TigerConfigurationException extends RuntimeException {

  public TigerConfigurationException(String message) {
    super(message);
  }

  public TigerConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
