package biz.c24.io.api.data.exolab.castor.types;

/**
 * A duration that recurs with a period, both given as ISO 8601 durations
 * (<code>PnYnMnDTnHnMnS</code>).
 */
class RecurringDuration
{


    /**
     * How long each occurrence lasts.
     */
    private final Duration _duration;

    /**
     * The time from the start of one occurrence to the start of the next.
     */
    private final Duration _period;


    /**
     * Construct a recurring duration from the text of its duration and period.
     *
     * @param duration how long each occurrence lasts, e.g. <code>P0Y</code>
     * @param period the time between occurrences, e.g. <code>P1D</code>
     * @throws IllegalArgumentException if either text is not a valid duration
     */
    public RecurringDuration(String duration, String period) {
        // Both fields are final and set inside the try, so a failed parse of either text leaves no
        // object behind.
        try {
            _duration = new Duration(duration);
            _period = new Duration(period);
        }
        catch (java.text.ParseException pe) {
            // The checked ParseException is rethrown unchecked with its cause kept, so callers
            // need not handle it.
            throw new IllegalArgumentException(pe.getMessage(), pe);
        }
    }

} //-- RecurringDuration
