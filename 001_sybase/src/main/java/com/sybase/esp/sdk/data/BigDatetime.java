package com.sybase.esp.sdk.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * BigDatetime is a date/time stored as 64-bit offset in microseconds from
 * midnight January 1st <b>1970</b>.
 *
 * Projects use the <i>BigDatetime</i> aggregate to hold large datetime values,
 * where the possible range or granularity exceeds that of standard Java types.
 * <p>
 * The toString() conversion is in accord with the normal ESP aggregate's
 * format for timestamps: <i>"YYYY-MM-DDTHH:MM:SS.Z"</i>.
 */
public final class BigDatetime
{
  /**
   * Static factory method from a long representing microseconds.
   */
  public static BigDatetime valueOf( long p_microseconds )
  {
    return new BigDatetime( p_microseconds );
  }

  /**
   * Static factory method from a Java Date.
   *
   * @param p_date
   *   {@code Date} to use
   */
  public static BigDatetime valueOf( Date p_date )
  {
    return new BigDatetime( p_date );
  }

  /**
   * Static factory method from a String.
   *
   * @param p_timestamp
   *   {@code String} to use (ESP timestamp format)
   * @throws ParseException
   */
  public static BigDatetime valueOf( String p_timestamp )
  throws ParseException
  {
    return new BigDatetime( p_timestamp );
  }

  /**
   * Static factory method from a String and time zone.
   *
   * @param p_timestamp
   *   {@code String} to use (ESP timestamp format)
   * @param p_timeZone
   *   {@code TimeZone} to use
   * @throws ParseException
   */
  public static BigDatetime valueOf( String p_timestamp, TimeZone p_timeZone )
  throws ParseException
  {
    return new BigDatetime( p_timestamp, p_timeZone );
  }

  /**
   * Return the held value in microseconds.
   *
   * @return
   *   micro-seconds since Jan 1st 1970, as a 64-bit integral value
   */
  public long microseconds()
  {
    return m_microSeconds;
  }

  /**
   * Return the ESP ASCII timestamp.
   */
  public String toString()
  {
    // Sub-second part in microseconds; the seconds come from the Date below. For 1500000 this is
    // 500000, printed as ".500000".
    final long micros = ( ( m_microSeconds % 1000000 ) + 1000000 ) % 1000000;
    // Date takes milliseconds. Its millisecond digits are dropped, because the pattern stops at
    // seconds.
    final long millis = ( m_microSeconds - micros ) / 1000;

    final Date d = new Date( millis );

    // May be delayed creation
    if ( null == m_sdf )
    {
      // The format uses the default time zone unless the TimeZone constructor has set one on this
      // cached format.
      m_sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
    }

    final String s = m_sdf.format( d );

    return String.format( "%s.%06d", s, micros );
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Folds the 64 bits into 32. This matches equals, which compares only m_microSeconds.
    result = prime * result + (int) ( m_microSeconds ^ ( m_microSeconds >>> 32 ) );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
      return true;
    if ( obj == null )
      return false;
    if ( getClass() != obj.getClass() )
      return false;
    BigDatetime other = (BigDatetime) obj;
    if ( m_microSeconds != other.m_microSeconds )
      return false;
    return true;
  }

  /**
   * Return as Java 'Date' type
   */
  public Date asTimestamp()
  {
    // Truncates below a millisecond, so 1234567 microseconds gives 1234 ms.
    return new Date( m_microSeconds / 1000 );
  }

  final long m_microSeconds;

  // Cache for conversions
  SimpleDateFormat m_sdf = null;

  BigDatetime( long p_microseconds )
  {
    m_microSeconds = p_microseconds;
  }

  BigDatetime( Date p_date )
  {
    // Date holds milliseconds, so the last three microsecond digits of the result are always zero.
    m_microSeconds = p_date.getTime() * 1000L;
  }

  BigDatetime( String p_timestamp )
  throws ParseException
  {
    final String[] parts = p_timestamp.split( "\\." );

    if ( null == m_sdf )
    {
      m_sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
    }

    final Date d = m_sdf.parse( parts[0] );

    long m = 0;
    if ( parts.length > 1 )
    {
      // The fraction is read as a plain count of microseconds, so it must be written with six
      // digits: ".5" adds 5, and ".000500" adds 500.
      m = Long.parseLong( parts[1] );
    }

    m_microSeconds = d.getTime() * 1000 + m;
  }

  BigDatetime( String p_timestamp, TimeZone p_timeZone )
  throws ParseException
  {
    final String[] parts = p_timestamp.split( "\\." );

    if ( null == m_sdf )
    {
      m_sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
    }
    if ( null != p_timeZone )
    {
      // This zone stays on the cached format and is also used by toString. A null zone keeps the
      // default.
      m_sdf.setTimeZone(p_timeZone);
    }

    final Date d = m_sdf.parse( parts[0] );

    long m = 0;
    if ( parts.length > 1 )
    {
      m = Long.parseLong( parts[1] );
    }

    m_microSeconds = d.getTime() * 1000 + m;
  }
}
