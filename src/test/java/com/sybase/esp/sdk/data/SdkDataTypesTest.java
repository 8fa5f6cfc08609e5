/*
 * Checks that a UTC BigDatetime before the epoch keeps a negative microsecond count yet prints its
 * original text, and that raising Money precision overflows for a large negative amount as it does
 * for the positive one.
 */
package com.sybase.esp.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.Test;

import com.sybase.esp.sdk.exception.RangeOverflowException;

/** Text form of big datetimes before 1970 and precision changes of negative money. */
public class SdkDataTypesTest
{
  @Test
  public void bigDatetimeBefore1970KeepsPositiveFraction() throws Exception
  {
    BigDatetime value = BigDatetime.valueOf("1969-12-31T23:59:58.500000", TimeZone.getTimeZone("UTC"));
    // 23:59:58.5 lies 1.5 seconds before 1970-01-01T00:00:00, hence -1,500,000 microseconds.
    assertEquals(-1500000L, value.microseconds());
    assertEquals("1969-12-31T23:59:58.500000", value.toString());
  }

  @Test
  public void negativeMoneyTooLargeForPrecisionOverflows() throws Exception
  {
    Money large = Money.valueOf(-10000000000000L, 1);
    try
    {
      Money wrong = large.asPrecision(10);
      // Reaching this line means asPrecision returned a value instead of throwing.
      fail("no overflow, got " + wrong);
    }
    catch (RangeOverflowException e)
    {
      // expected, as for the same positive amount
    }
    try
    {
      Money.valueOf(10000000000000L, 1).asPrecision(10);
      fail();
    }
    catch (RangeOverflowException e)
    {
    }
  }
}
