package de.dranovia.test.testdata.validation;

/** Unchecked: test data failed a validation. */
public class ValidationException extends RuntimeException {

  public ValidationException(String message) {
    super(message);
  }

  public ValidationException(String message, Throwable cause) {
    super(message, cause);
  }
}
