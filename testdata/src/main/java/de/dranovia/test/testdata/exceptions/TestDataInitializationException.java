/*
 * Unchecked exception thrown when test data is requested before the manager is initialized.
 */
package de.dranovia.test.testdata.exceptions;

public class TestDataInitializationException extends RuntimeException {

  public TestDataInitializationException(String message) {
    super(message);
  }

  public TestDataInitializationException(String message, Exception e) {
    super(message, e);
  }
}
