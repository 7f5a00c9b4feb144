package de.dranovia.test.tiger.canopy.client;

/**
 * Runtime exception thrown by the Canopy client.
 */
public class CanopyClientException extends RuntimeException {

  public CanopyClientException(String message) {
    super(message);
  }

  /**
   * Keeps the cause so the underlying stack trace stays visible.
   */
  public CanopyClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
