/*
 * Starts, blocks the main thread for five seconds, then ends.
 */
package de.dranovia.test;

public class Main {

  public static void main (String[] args) throws InterruptedException {
    // The argument is in milliseconds; an interrupt propagates out of main.
    Thread.sleep(5000);
  }
}
