package biz.c24.io.api;

/**
 * Exception whose message is extended with the first non-empty message found in its cause chain.
 *
 */
public class FactoryException
    extends Exception {
  /**
   * Instantiates a FactoryException with the supplied message.
   *
   * @param message the error message
   */
  public FactoryException(String message) {
    this(message, null);
  }

  /**
   * Instantiates a FactoryException with the given error message and root cause
   *
   * @param message the error message
   * @param cause   the root cause of the exception
   */
  public FactoryException(String message, Throwable cause) {
    super(getFullMessage(message, cause), cause);
  }

  /**
   * Appends the first cause message that is not blank: "Load failed" with a cause "disk full"
   * gives "Load failed: disk full". Blank messages are skipped for deeper ones, and with none, msg
   * stays as it is.
   */
  private static String getFullMessage(String msg, Throwable cause) {
    Throwable curCause = cause;
    while (curCause != null) {
      String message = curCause.getMessage();
      if (message != null && message.trim().length() > 0) {
        return msg + ": " + message;
      }
      else {
        curCause = curCause.getCause();
      }
    }
    return msg;
  }
}
