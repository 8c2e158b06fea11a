package biz.c24.api;

/**
 * <p>Thrown by the Architect Runtime if the supplied license is missing, unreadable or invalid.
 * RuntimeLicenseException is its unchecked twin.
 */
public class LicenseException extends Exception {

   /**
    * Message-only form; use the two-argument constructor when an underlying failure should stay in
    * the chain.
    */
   public LicenseException(String msg) {
      super(msg);
   }

   /**
    * Keeps the cause, so that callers can walk the chain (C24.isCausedBy).
    */
   public LicenseException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
