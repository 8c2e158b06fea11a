/*
 * Yields package prefixes "biz.c24.io.swift<year>." one per call to next, counting down from the
 * current year to 2002 inclusive; getYear reports the year of the prefix last returned.
 */
package biz.c24.io.api.presentation.swift;

import java.util.Calendar;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SwiftPackageIterator implements Iterator
{
    private int m_currentYear;
    /**
     * Calendar field 1 is YEAR, so iteration starts with the current year's package.
     */
    private int m_nextYear = ((Calendar.getInstance()).get(1));

    public boolean hasNext()
    {
        return m_nextYear >= 2002;
    }

    public Object next()
    {
        if(!hasNext())
        {
            throw new NoSuchElementException();
        }
        else
        {
            m_currentYear = m_nextYear;
            m_nextYear--;
            return "biz.c24.io.swift" + m_currentYear + ".";
        }
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public int getYear()
    {
        // Stays 0 until next has been called once.
        return m_currentYear;
    }
}
