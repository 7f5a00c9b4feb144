package de.dranovia.test.testdata.exceptions;

/**
 * Unchecked; thrown when the manager is used before initialization.
 */
public class TestDataInitializationException extends RuntimeException {

  public TestDataInitializationException(String s) {
    super(s);
  }

  public TestDataInitializationException(String s, Exception e) {
    super(s, e);
  }
}
