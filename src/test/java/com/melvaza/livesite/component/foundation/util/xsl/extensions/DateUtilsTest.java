/*
 * Checks the XSL date helpers for month ends, day and month shifts, day differences and unreadable
 * input, with dates given as month/day/year.
 */
package com.melvaza.livesite.component.foundation.util.xsl.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;

/**
 * The date functions that component XSL calls as extension functions.
 */
public class DateUtilsTest
{
  @Test
  public void datesAreShiftedAndReformatted()
  {
    assertEquals("2024-02-29", DateUtils.dateMonthEnd("02/10/2024", "yyyy-MM-dd"));
    assertEquals("2023-02-28", DateUtils.dateMonthEnd("02/10/2023", "yyyy-MM-dd"));
    assertEquals("03/01/2024", DateUtils.date("02/28/2024", null, 2));
    // January 31 plus one month falls back to the last day of February, which is 29 in the leap
    // year 2024.
    assertEquals("2024-02-29", DateUtils.offsetDateByMonth("01/31/2024", "yyyy-MM-dd", 1));
    // dateDiff subtracts the second date from the first: February 1 minus January 1 is 31.
    assertEquals(31, DateUtils.dateDiff("02/01/2024", "01/01/2024"));
    assertEquals(-31, DateUtils.dateDiff("01/01/2024", "02/01/2024"));
  }

  @Test
  public void daysAcrossTheSpringClockChangeAreCounted()
  {
    TimeZone zone = TimeZone.getDefault();
    // In New York, 2024-03-10 lasts only 23 hours yet must count as one day. The previous default
    // zone is restored in finally so later tests keep it.
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try
    {
      assertEquals(1, DateUtils.dateDiff("03/11/2024", "03/10/2024"));
      assertEquals(-1, DateUtils.dateDiff("03/10/2024", "03/11/2024"));
    }
    finally
    {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void unreadableDatesGiveTheDocumentedValues()
  {
    assertEquals("", DateUtils.formatDate("13/45/2024", "yyyy"));
    assertNull(DateUtils.dateMonthEnd("not a date", "yyyy"));
    assertNull(DateUtils.offsetDateByMonth("not a date", "yyyy", 1));
    assertEquals(-999999999, DateUtils.dateDiff("01/01/2024", null));
  }
}
