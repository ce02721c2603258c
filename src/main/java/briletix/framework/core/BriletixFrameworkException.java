/*
 * Checked exception the framework throws, carrying either its own message or a wrapped cause.
 */
package briletix.framework.core;

public class BriletixFrameworkException extends Exception {
  public BriletixFrameworkException(String message) {
    super(message);
  }

  public BriletixFrameworkException(Throwable cause) {
    super(cause);
  }
}
