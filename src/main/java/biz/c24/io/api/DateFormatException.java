package biz.c24.io.api;

/**
 *
 * Exception thrown when a date does not match the expected format.
 *
 */
public class DateFormatException extends IllegalArgumentException {

  /**
   * Constructs a DateFormatException with no detail message.
   */
  public DateFormatException() {
    // As an IllegalArgumentException subclass it is unchecked, and handlers for
    // IllegalArgumentException also catch it.
    super();
  }

  /**
   * Constructs a DateFormatException with the specified detail message.
   *
   * @param message the detail message.
   */
  public DateFormatException(final String message) {
    super(message);
  }
}
