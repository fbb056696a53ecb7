/*
 * Checked exception that carries only a caller-supplied message.
 */
package app.error;

public class CustomException extends Exception {
  public CustomException(String message) {
    super(message);
  }
}
