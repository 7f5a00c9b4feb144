/*
 * Calls the program's entry point with no arguments and asserts that at least five seconds pass
 * before it returns.
 */
package de.dranovia.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainTest {

  @Test
  void mainReturnsAfterFiveSeconds() throws InterruptedException {
    long start = System.nanoTime();
    Main.main(new String[0]);
    assertTrue(System.nanoTime() - start >= 5_000_000_000L);
  }
}
