package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.exception.LossOfPrecisionException;
import com.sybase.esp.sdk.exception.RangeOverflowException;

/**
 * Money.
 *
 * Stored as 64-bit value with fraction.
 */
public final class Money
{
  /**
   * precision
   */
  final int m_precision;

  /**
   * value as concatenated string of integer portion and precision.
   *
   * For example, the value 123.456 will be held as precision 3,
   * and value 123456
   */
  final long m_baseValue;

  /**
   * base value stored as 'factor'.
   *
   * This 'factor' corresponds to the decimal multiplier. It is
   * negative if it has not been populated yet.
   */
  long m_factor;
  
  /**
   * Static factory method from individual values.
   * 
   * @param p_value
   *   value
   * @param p_precision
   *   precision
   * @return
   *   {@code Money} object
   */
  public static Money valueOf( long p_value, int p_precision )
  {
    return new Money( p_value, p_precision );
  }

  /**
   * Static factory method from a string.
   * 
   * @param p_value
   *   {@code String} to use
   * @return
   *   {@code Money} object
   * @throws RangeOverflowException
   * @throws LossOfPrecisionException
   */
  public static Money valueOf( String p_value )
  throws RangeOverflowException, LossOfPrecisionException
  {
    return new Money( p_value );
  }

  /**
   * Static factory method from a string.
   * 
   * @param p_value
   *   {@code String} to use
   * @param p_precision
   *   default precision for number
   * @return
   *   {@code Money} object
   * @throws RangeOverflowException
   * @throws LossOfPrecisionException
   */
  public static Money valueOf( String p_value, int p_precision )
  throws RangeOverflowException, LossOfPrecisionException
  {
    return new Money( p_value, p_precision );
  }


  /**
   * Return precision of money.
   *
   * @return
   *   precision
   */
  public final int precision()
  {
    return m_precision;
  }

  /**
   * Return the base value of as a long.
   *
   * @return
   *   value as an integer with all fraction included, so 1.2345 is
   *   rendered as integral 12345.
   */
  public final long longValue()
  {
    return m_baseValue;
  }

  /**
   * Return the multiplication factor.
   *
   * @return
   *   value which the base is multiplied with, so 1.2345 uses 10000
   */
  public final long factor()
  {
    // -1 marks the factor as not yet computed. Math.pow is exact for 10^1 to 10^15, so precision 3
    // gives 1000.
    if ( -1 == m_factor )
    {
      m_factor = (long)Math.pow( 10, m_precision );
    }

    return m_factor;
  }

  /**
   * Method to provide casting to another precision.
   *
   * @param p_precision
   *   new precision
   * @return
   *   new {@code Money} object
   * @throws RangeOverflowException
   * @throws LossOfPrecisionException
   */
  public final Money asPrecision( int p_precision )
  throws RangeOverflowException, LossOfPrecisionException
  {
    if ( -1 == m_factor )
    {
      m_factor = (long)Math.pow( 10, m_precision );
    }

    // Whole portion
    final long r = m_baseValue / m_factor;

    // A target precision outside 1..15 ends in IllegalArgumentException from the constructor.
    if ( p_precision > m_precision )
    {
      final long mf = (long) Math.pow( 10, p_precision );
      // Checks the whole part against overflow at the new scale, before multiplying.
      if ( ( r > ( Long.MAX_VALUE / mf ) ) ||
           ( r < ( -( Long.MAX_VALUE ) / mf ) ) )
      {
        throw new RangeOverflowException();
      }

      // Scales the base up: 1.5 (base 15, precision 1) at precision 3 gives 1500.
      final long v = (long) Math.pow( 10, ( p_precision - m_precision ) )
                   * m_baseValue;
      return valueOf( v, p_precision );
    }
    if ( p_precision < m_precision )
    {
      long pv = (long)Math.pow( 10, ( m_precision - p_precision ) );
      // Lowering precision may drop only zeros: 1.500 at precision 1 gives 15, while 1.505 throws.
      if ( ( m_baseValue % pv ) != 0 )
      {
        throw new LossOfPrecisionException();
      }

      final long pn = m_baseValue / pv;

      return Money.valueOf( pn, p_precision );
    }

    return this;
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) ( m_baseValue ^ ( m_baseValue >>> 32 ) );
    result = prime * result + ( m_precision );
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
    Money other = (Money) obj;
    if ( m_baseValue != other.m_baseValue )
      return false;
    // Precision is part of identity, so 1.5 at precision 1 and 1.50 at precision 2 are not equal.
    if ( m_precision != other.m_precision )
      return false;
    return true;
  }

  public String toString()
  {
    final boolean isLongMin = ( Long.MIN_VALUE == m_baseValue );

    final boolean isNegative;
    final char digit[];

    if ( isLongMin )
    {
      isNegative = true;
      // Long.MIN_VALUE cannot be negated, so its digits are written out directly.
      digit = "9223372036854775808".toCharArray();
    }
    else
    {
      isNegative = ( m_baseValue < 0 );
      final long v;
      if ( isNegative )
      {
        v = -m_baseValue;
      }
      else
      {
        v = m_baseValue;
      }
      final String vs = String.valueOf( v );
      digit = vs.toCharArray();
    }

    final int arrayLen;
    if ( m_precision < digit.length )
    {
      // To allow for a '.' character
      arrayLen = digit.length + 1;
    }
    else
    {
      // Allow for '0' and then to allow for '.' character
      arrayLen = m_precision + 2;
    }

    final int extra;
    if ( isNegative )
    {
      extra = 1;
    }
    else
    {
      extra = 0;
    }

    final char[] buf = new char[arrayLen + extra];
    int dp = digit.length;
    int remain = m_precision;
    // Fills from the right: precision digits, then '.', then the integer digits, padding with '0'
    // once the digits run out. For example, 5 at precision 3 gives "0.005", and -12345 at
    // precision 2 gives "-123.45".
    for ( int i = buf.length - 1; i >= 0; i-- )
    {
      if ( 0 == remain )
      {
        buf[i] = '.';
      }
      else
      {
        // Allow for case where '-' had been added for a negative
        if ( ( isNegative ) && ( 0 == i ) )
        {
          buf[i] = '-';
        }
        else
        {
          dp--;
          if ( dp >= 0 )
          {
            buf[i] = digit[dp];
          }
          else
          {
            buf[i] = '0';
          }
        }
      }
      remain--;
    }

    return new String( buf );
  }

  /**
   * Constructor with specific values
   *
   * @param p_value
   *   value
   * @param p_precision
   *   precision
   */
  Money( long p_value, int p_precision )
  {
    // Precision 1..15 keeps 10^precision exact as a double and within a long. Zero is rejected, so
    // there is always a fraction.
    if ( ( p_precision < 1 ) || ( p_precision > 15 ) )
    {
      throw new IllegalArgumentException( "Invalid precision" );
    }
    m_baseValue = p_value;
    m_precision = p_precision;
    m_factor = -1;
  }

  /**
   * Constructor from string.
   *
   * @param p_input
   *   {@code String} to parse
   */
  Money( String p_input ) 
  {
    final int p = p_input.indexOf( '.' );

    // If there is no period, then no precision has been provided
    if ( -1 == p )
    {
      throw new IllegalArgumentException( "No precision in input string" );
    }

    // Precision is the count of digits after the point, so "1.50" gives precision 2 and base 150.
    // "5." gives 0 and is rejected.
    m_precision = p_input.length() - p - 1;

    if ( ( m_precision < 1 ) || ( m_precision > 15 ) )
    {
      throw new IllegalArgumentException( "Invalid precision" );
    }

    final StringBuffer v = new StringBuffer( p_input );
    v.deleteCharAt( p );
    if ( '+' == v.charAt( 0 ) )
    {
      v.deleteCharAt( 0 );
    }

    // Digits beyond the long range, or other characters, throw NumberFormatException.
    m_baseValue = Long.parseLong( v.toString() );
    m_factor = -1;
  }

  /**
   * Constructor from string with specific precision.
   * 
   * @param p_input
   *   {@code String} to parse
   * @param p_precision
   *   precision to use
   * @throws RangeOverflowException
   * @throws LossOfPrecisionException
   */
  Money( String p_input, int p_precision )
  throws RangeOverflowException, LossOfPrecisionException
  {
    if ( ( p_precision < 1 ) || ( p_precision > 15 ) )
    {
      throw new IllegalArgumentException( "Invalid precision" );
    }

    final int p = p_input.indexOf( '.' );

    if ( -1 == p )
    {
      // If the input is an integer then no need for any .
      // parse it normally
      final long whole = Long.parseLong( p_input );

      // For example, "12" at precision 2 becomes 1200, after the overflow check below.
      m_factor = (long) Math.pow( 10, p_precision );

      // Check prior to operation
      if ( ( whole > ( Long.MAX_VALUE / m_factor ) ) ||
           ( whole < ( -( Long.MAX_VALUE ) / m_factor ) ) )
      {
        throw new RangeOverflowException();
      }
      m_baseValue = whole * m_factor;
      m_precision = p_precision;
    }
    else
    {
      final int provPrecision = p_input.length() - p - 1;

      // More fraction digits than requested would need rounding, so they are refused.
      if ( provPrecision > p_precision )
      {
        throw new LossOfPrecisionException();
      }

      final String fields[] = p_input.split( "\\." );

      final long whole = Long.parseLong( fields[0] );
      final long frac = Long.parseLong( fields[1] );

      m_factor = (long) Math.pow( 10, p_precision );

      // Check prior to operation
      if ( ( whole > ( Long.MAX_VALUE / m_factor ) ) ||
           ( whole < ( -( Long.MAX_VALUE ) / m_factor ) ) )
      {
        throw new RangeOverflowException();
      }

      // Consider whether the value is positive or negative. If it is
      // negative then the fractional portion should be subtracted from
      // the overall value, rather than added.
      if ( whole < 0 || fields[0].startsWith( "-" ) )
      {
        // Note: frac will be positive from parsing, so subtraction should
        // occur, thus accounting for the whole portion being negative
        final double d = frac * Math.pow( 10, ( p_precision - provPrecision ) );
        // The text check catches "-0.5", whose whole part parses as 0. At precision 3 it gives
        // -500.
        final long v = ( whole * m_factor ) - (long) d;
        m_baseValue = v;
      }
      else
      {
        // The fraction is padded to the requested precision: "1.5" at precision 3 gives 5 * 100 =
        // 500, for a base of 1500.
        final double d = frac * Math.pow( 10, ( p_precision - provPrecision ) );
        final long v = ( whole * m_factor ) + (long) d;
        m_baseValue = v;
      }

      m_precision = p_precision;
    }
  }
}
