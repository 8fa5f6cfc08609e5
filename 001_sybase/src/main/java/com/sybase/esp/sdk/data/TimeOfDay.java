package com.sybase.esp.sdk.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Representation of ESP TIME, held as seconds since midnight.
 */
public final class TimeOfDay {

  /**
   * Creates a time of day from seconds since midnight.
   * 
   * @param timeseconds seconds since midnight
   * @return A time of day object for the given seconds
   */
  public static TimeOfDay valueOf(long timeseconds) {
    return new TimeOfDay(timeseconds);
  }

  /**
   * Creates a time of day from the time part of a timestamp (GMT).
   * 
   * @param timeStamp
   *          to be associated with this
   * @return A time of day object for the given timestamp
   */
  public static TimeOfDay valueOf(Date timeStamp) {
    return new TimeOfDay(timeStamp);
  }

  /**
   * Creates a time of day from a string of the form HH:mm:ss. Invalid input
   * yields midnight.
   * 
   * @throws ParseException
   */
  public static TimeOfDay valueOf(String timeStamp) throws ParseException {
    return new TimeOfDay(timeStamp);
  }

  /**
   * Representation of the time of day in seconds.
   * 
   * @return seconds
   */
  public long timeseconds() {
    return m_timeseconds;
  }

  /**
   * A formatted representation of the string. This may not be consistent with
   * the CCL representation.
   */
  @Override
  public String toString() {
    Date date = new Date(m_timeseconds * 1000);
    // The formatter is built on first use and cached on this instance. Its GMT zone makes 3723
    // print as "01:02:03". Since only the hour of day is shown, values of 86400 or more wrap
    // around.
    if (m_sdf == null) {
      m_sdf = new SimpleDateFormat("HH:mm:ss");
      m_sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }
    return m_sdf.format(date);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The high and low halves of the long are folded together, so only m_timeseconds affects the
    // hash, matching equals.
    result = prime * result + (int) (m_timeseconds ^ (m_timeseconds >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    TimeOfDay other = (TimeOfDay) obj;
    if (m_timeseconds != other.m_timeseconds)
      return false;
    return true;
  }

  /**
   * Alternate representation of the time object.
   * 
   * @return a TimeStamp representation of time.
   */
  public Date asTimestamp() {
    // The result falls on the epoch day in GMT, offset by the stored seconds.
    Date date = new Date(m_timeseconds * 1000);
    return date;
  }

  // interior data
  final long m_timeseconds;
  /**
   * This cache is excluded from equals and hashCode.
   */
  SimpleDateFormat m_sdf = null;

  // constructors
  TimeOfDay(long timeseconds) {
    m_timeseconds = timeseconds;
  }

  TimeOfDay(Date timeStamp) {
    final long milliToSecond  = 1000;
    final long hoursToSeconds = 3600;
    final long day = 24* hoursToSeconds;
    // Integer division drops the milliseconds, and the remainder by 86400 keeps the seconds within
    // the GMT day. For example, 90061000 ms becomes 90061 s, which becomes 3661, which is
    // 01:01:01. Timestamps before the epoch give a negative remainder.
    m_timeseconds = (timeStamp.getTime() / milliToSecond) % day;
  }
  
  TimeOfDay(String timeStamp) throws ParseException {
    String iTms[] = timeStamp.split(":");
    long timeSeconds;
    // Anything other than exactly three colon-separated parts gives midnight, e.g. "12:30" gives
    // 0.
    if (iTms.length != 3) {
      timeSeconds = 0L;
    } else {
      try {
        final long iHr = Integer.parseInt(iTms[0]);
        final long iMin = Integer.parseInt(iTms[1]);
        final long iSec = Integer.parseInt(iTms[2]);
        // For example, "01:02:03" gives 3600 + 120 + 3 = 3723.
        final long hourSeconds = 60 * 60;
        final long minuteSeconds = 60;
       
        // out-of-range components yield midnight
        if (iHr >= 24 || iHr < 0 || iMin >= 60 || iMin < 0 || iSec >= 60 || iSec < 0)
          timeSeconds = 0;
        else
          timeSeconds = iHr * hourSeconds + iMin * minuteSeconds + iSec;
      } catch (Exception e) {
        // unparsable components yield midnight
        timeSeconds = 0;
      }
    }
    m_timeseconds = timeSeconds;
  }

}
