/*
 * Unchecked exception for test data that is absent at a path or cannot be converted to the
 * requested type.
 */
package de.dranovia.test.testdata.exceptions;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class NoSuchTestDataException extends RuntimeException {

  public NoSuchTestDataException(String message) {
    super(message);
  }

  public NoSuchTestDataException(String message, Exception e) {
    super(message, e);
  }

  /**
   * Returns a supplier so it can be handed to Optional.orElseThrow, building the exception only
   * when the value is empty.
   */
  public static @Nonnull Supplier<NoSuchTestDataException> forPath(final @Nonnull String path) {
    return () -> new NoSuchTestDataException("No test data found for path '%s'.".formatted(path));
  }

  /**
   * Builds the exception at once and keeps the failure as its cause.
   */
  public static @Nonnull NoSuchTestDataException forPath(
      final @Nonnull String path, final @Nonnull Exception e) {
    return new NoSuchTestDataException("No test data found for path '%s'.".formatted(path), e);
  }
}
