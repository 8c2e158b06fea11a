/*
 * Holds a log message with an optional data object or component, and renders it for display
 * escaped, prefixed by the object's qualified name or else the component's name.
 */
package biz.c24.io.api;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;

public class LogEntry {

  private final String message;

  private ComplexDataObject object;

  private DataComponent comp;

  public LogEntry(String message) {
    this.message = message;
  }

  public LogEntry(String message, ComplexDataObject object) {
    this.message = message;
    this.object = object;
  }

  public LogEntry(String message, DataComponent comp) {
    this.message = message;
    this.comp = comp;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    if (object != null) {
      return object.getQualifiedName() + " : " + message();
    }
    else {
      if (comp != null) {
        return comp.getName() + " : " + message();
      }
    }
    return message();
  }

  /**
   * Only toString uses the escaped form; getMessage returns the message as given.
   */
  private String message() {
    return Utils.escape(message);
  }
}
