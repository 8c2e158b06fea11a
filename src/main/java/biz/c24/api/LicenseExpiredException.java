package biz.c24.api;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>Thrown by the Architect Runtime if the supplied license has expired.
 */
public class LicenseExpiredException extends LicenseException {
   private boolean evaluation;
   private String expiryDate;
   private long expiryMillis;

   public LicenseExpiredException(String msg) {
      super(msg);
   }

   public LicenseExpiredException(String msg, boolean eval, String expires, long expiryMillis) {
      super(msg);
      evaluation = eval;
      expiryDate = expires;
      this.expiryMillis = expiryMillis;
   }

   /**
    * Returns how many whole days from now until the first day past the expiry, counting from 1, or
    * -1 if that falls outside the window. Example: expiry 2.5 days away with a window of 5 gives
    * 3. An already-passed expiry gives 1, and a window of 0 or less always gives -1.
    */
   public int daysSinceExpiry(int minimumSinceToReturn) {
      // Does the expiry fall within the given number of days from today?
      GregorianCalendar futureCal = new GregorianCalendar();
      // set the cal based on the number of days specified
      futureCal.add(Calendar.DAY_OF_YEAR, minimumSinceToReturn);
      Date futureDate = futureCal.getTime();
      // Get the expiry date
      Date expDate = new Date(expiryMillis);
      if (expDate.before(futureDate)) {
         GregorianCalendar cal = new GregorianCalendar();
         for (int i=0; i < minimumSinceToReturn; i++) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            Date date = cal.getTime();
            if (date.compareTo(expDate) > 0)
               return i+1;
         }
      }
      return -1;
   }

   public boolean isEvaluation() {
      return evaluation;
   }

   public String getExpiryDate() {
      return expiryDate;
   }

   public long getExpiryMillis() {
      return expiryMillis;
   }
}
