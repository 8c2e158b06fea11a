package biz.c24.io.api.data.exolab.castor.types;

/**
 * ISO8601 timeInstant type, a recurring duration with zero
 * duration and period.
 */
class TimeInstant
        extends RecurringDuration
{


    /**
     * Construct a time instant with zero duration and period
     */
    public TimeInstant() {
        // "P0Y" is an ISO 8601 duration of zero years, used here for both duration and period.
        super("P0Y", "P0Y");
    }


} //-- TimeInstant
