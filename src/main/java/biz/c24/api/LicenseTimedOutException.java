package biz.c24.api;

/**
 * <p>Thrown by the Architect Runtime if the underlying license timed out.
 */
public class LicenseTimedOutException extends RuntimeException {
   
   /**
    * Unchecked, so callers need not declare it.
    */
   public LicenseTimedOutException(String msg) {
      super (msg);
   }
}
