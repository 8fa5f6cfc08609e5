/*
 * Holds a fixed-point decimal as an unscaled BigInteger plus precision and scale, so 12.34 at
 * scale 2 is stored as 1234. Instances come from a BigInteger, a 24-byte array or a string. The
 * one-argument string form keeps only the text and has no value until setFixedDecimalVal supplies
 * precision and scale. getFixedDecimalByteArray and the byte-array constructor share one layout: a
 * 16-byte sign-extended big-endian value, then precision and scale bytes. convertFromStr and
 * convertToString move between decimal text and the unscaled integer.
 */
package com.sybase.esp.sdk.data;

import java.math.BigInteger;

public final class FixedDecimal 
{
  /**
   * Total size: 16 value bytes, then precision and scale bytes, with the rest of the 8-byte tail
   * left zero.
   */
  final static public int MAX_BYTEARRAY_LEN = 24;
  
  int m_precision;
  int m_scale;
	BigInteger m_decimalVal;
	/**
	 * Raw text from the one-argument string constructor; null after every other constructor.
	 */
	String m_preStoredStr;
	
  static public FixedDecimal valueOf( BigInteger p_decimalVal, int p_precision, int p_scale )
  {
    return new FixedDecimal( p_decimalVal, p_precision, p_scale );
  } 

  static public FixedDecimal valueOf( byte[] p_decimalByteArray, int p_precision, int p_scale )
  {
    return new FixedDecimal ( p_decimalByteArray, p_precision, p_scale );
  }  
  
  static public FixedDecimal valueOf( String pStrVal )
  {
  	return new  FixedDecimal( pStrVal );
  }  

  static public FixedDecimal valueOf( String pStrVal, int p_precision, int p_scale )
  {
    return new  FixedDecimal( pStrVal, p_precision, p_scale );
  }
  
  // Value bytes right-aligned in the first 16 bytes, then precision and scale.
	public byte[] getFixedDecimalByteArray()
	{
	  int whole_len = MAX_BYTEARRAY_LEN;
	  byte[] dec_byte_array  = new byte[whole_len];

	  // Have no value defined.
	  if( null == m_decimalVal )
	  {
	    for( int i=0; i < whole_len; i++)
	    {
	      dec_byte_array[i] = 0;
	    }
	  }
	  else
	  {
	    int header_len = 8;
	    int real_size = whole_len - header_len;
	    // BigInteger:  byte[0] is standing for tell if positive or negative.
	    byte[] decVal = m_decimalVal.toByteArray();
	    // toByteArray gives minimal big-endian two's complement, right-aligned so the low byte
	    // lands at index 15. Example: -5 gives one byte 0xFB at index 15, and indices 0 to 14
	    // become 0xFF by sign extension.
	    if( decVal.length <= real_size )
	    {
	      int first_size = real_size - decVal.length;
	      for( int i=0; i < decVal.length; i++ )
	      {
	        dec_byte_array[first_size+i] = decVal[i];
	      }
	
	      // If decimal value is negative, then have to add '0xff'
	      if( decVal[0] < 0 )
	      {
	        for( int i=0; i < first_size; i++)
	        {
	          dec_byte_array[i] = (byte) 0xff;
	        }
	      }
	
	    }

	    // Precision and scale occupy single bytes 16 and 17; bytes 18 to 23 stay zero.
	    dec_byte_array[real_size] = (byte) m_precision;
      dec_byte_array[real_size+1] = (byte) m_scale;
	  }
	  
		return dec_byte_array;
	}
	  
    // Set precision and scale for the FixedDecimal.
    public void setFixedDecimalVal( int p_precision, int p_scale ) 
    {
    	// Acts only while no value exists, so only the first call on a string-built instance takes
    	// effect and later calls change nothing.
    	if( m_decimalVal == null )
    	{
    		m_precision = p_precision;
    		m_scale = p_scale;

    		m_decimalVal = convertFromStr( m_preStoredStr, p_precision, p_scale );
    	}
    }

    public int getPrecision()
    {
      return m_precision;
    }

    public int getScale()
    {
      return m_scale;
    }
	
    public String getPreStoredStr()
    {
      return m_preStoredStr;
    }

	public String toString()
	{
	  // A string-built instance not yet given precision and scale prints as null.
	  if( m_decimalVal == null )
	  {
	    return null;
    }
	  
		return convertToString();
	}

	public int hashCode()
  {
    // Sums the value hash with precision and scale, the same three fields equals compares.
    int result = 0;
    if( null != m_decimalVal )
    {
      result = m_decimalVal.hashCode();
    }
    result += (int) (m_precision);
    result += (int) (m_scale);
    return result;
  }

	public boolean equals(Object obj)
  {
    if ( this == obj )
    {
      return true;
    }
    if ( obj == null )
    {
      return false;
    }
    if ( getClass() != obj.getClass() )
    {
      return false;
    }
    FixedDecimal other = (FixedDecimal) obj;
    if( m_decimalVal == null ? other.m_decimalVal != null : !m_decimalVal.equals( other.m_decimalVal ) ) 
    {
      return false;
    }
    if( m_precision != other.m_precision )
    {
      return false;
    }
    if( m_scale != other.m_scale )
    {
      return false;
    }
    return true;
  }

  // This generates a fixedDecimal with an already calculated BigInteger val.  
	FixedDecimal(BigInteger p_decimalVal, int p_precision, int p_scale)
	{
		m_precision = p_precision;
		m_scale = p_scale;
		m_decimalVal = p_decimalVal;
		m_preStoredStr = null;
	}

	// This creates the BigInteger from the byte[].
	FixedDecimal( byte[] p_decimalByteArray, int p_precision, int p_scale )
	{
	  int maxLen = MAX_BYTEARRAY_LEN;
	  int header_len = 8;
    // Checks whether it's a negative.
    byte fillbyte = 0;
    int st_pos = maxLen-header_len;
    int real_len = maxLen-header_len;
    // Arrays shorter than 24 bytes decode as zero through real_len -1.
    if( p_decimalByteArray.length < maxLen ) 
    {
      // We count as be one illegal.
      real_len = -1;
    }
    
    if( real_len > 0 )
    {
      fillbyte = p_decimalByteArray[0];
      // Drops leading bytes equal to byte 0 when it is a pure sign fill, but keeps one so the sign
      // survives. Example: fifteen 0xFF then 0xFB leaves real_len 2 and decodes 0xFF 0xFB as -5;
      // sixteen zero bytes leave real_len 1 and give 0.
      if( fillbyte == 0 || fillbyte == (byte) 0xFF )
      {
        for( int i=1; i < (maxLen-header_len); i++ )
        {
          if( p_decimalByteArray[i] == fillbyte )
            real_len -= 1;
          else
            break;
        }
      }
    }

    BigInteger decValue;
    
    if( real_len <= 0 ) // Have illegal message.
    {
      decValue = new BigInteger("0");
    }
    else
    {
      byte[] real_decarray = new byte[real_len];
      
      for( int i=0; i < real_len; i++)
      {
        // Copies the trailing real_len bytes of the 16-byte value field, ending at index 15.
        real_decarray[i] = p_decimalByteArray[st_pos-real_len+i];
      }
      try 
      {
        decValue = new BigInteger( real_decarray );
      } 
      catch( Exception ex ) 
      {
        // The real_decarray is ilegal. 
        decValue = new BigInteger("0");
      }
    }
    
		m_decimalVal = decValue;
		m_preStoredStr = null;
		
		// Zero precision and scale mean they are taken from the array.
	  if( p_precision == 0 && p_scale == 0 )
	  {
  		m_precision = p_decimalByteArray[maxLen-header_len];
  		m_scale = p_decimalByteArray[maxLen-header_len+1];
	  }
	  else
	  {
      m_precision = p_precision;
      m_scale = p_scale;
	  }
	}
	
	// This will only store a String value. Conversion will be done
	// through method 'setFixedDecimalVal'.
	FixedDecimal(String p_decimalStrVal)
	{
		m_precision = 0;
		m_scale = 0;
		m_decimalVal = null;
		m_preStoredStr = p_decimalStrVal;
	}

	// This will set value and we won't wait until got specific type.
	FixedDecimal(String p_decimalStrVal, int p_precision, int p_scale)
	{
	  String decimalVal = "0";
	  // A null string is parsed as 0.
	  if( p_decimalStrVal != null )
	  {
	    decimalVal = p_decimalStrVal;
	  }
		m_precision = p_precision;
		m_scale = p_scale;

		m_decimalVal = convertFromStr( decimalVal, p_precision, p_scale );
		m_preStoredStr = null;
	}

	// Convert a decimal to String.
	String convertToString()
	{
		String str;
		if( m_decimalVal == null )
		{
			str = null;
		}
		else
		{
			str = m_decimalVal.toString();
			if( str == null )
			{
			  str = null;
      }
			else
			{
			  int real_len = str.length();
        // Only a positive scale inserts a decimal point; otherwise the plain integer text is
        // returned.
        if( m_scale > 0 ) 
        {
          int add_len = 0;
          // Checks if it's a negative.
          String sign = str.substring( 0, 1 );
          boolean hasSign = false;
          
          if( sign.equals( "-" ) || sign.equals( "+" ) )
          {
            str = str.substring( 1 );
            real_len -= 1;
            hasSign = true;
          }
            
          // Real len.
          // Copy the BigIntger String value into real-scale offset.
          if( m_scale >= real_len  )
          {
            // With no more digits than the scale, the digits get a '0.' prefix plus zeros up to
            // the scale. Example: 5 at scale 3 gives 0.005, and 123 at scale 3 gives 0.123.
            add_len = m_scale - real_len;
            String tmpstr = "0.";
            for( int i=0; i < add_len; i++ )
            {
              tmpstr += "0";
              real_len += 1;
            }
            // append a '0.' before.
            str = tmpstr + str;
          }
          else
          {
            // Otherwise the point goes scale digits from the right. Example: -1234 at scale 2
            // loses its '-', 1234 splits into 12.34, and the sign is restored as -12.34.
            int start = real_len - m_scale;
            String decstr = str.substring(start);
            real_len = decstr.length();
            str = str.substring( 0, start ) + "." + str.substring( start );
          }
          
          if( hasSign )
            str = sign+str;
          
          if( real_len >= m_scale ) 
          {
            str = str.substring( 0, str.length()+m_scale-real_len );
          }
          else
          {
            add_len = m_scale-real_len;
            for( int i=0; i < add_len; i++ )
            {
              str += "0";
            }
          }
        }
			}
		}
		
		return str;
	}

	// Convert a string with decimal value inside into BigInteger.
	BigInteger convertFromStr( String pStrVal, int p_precision, int p_scale )
	{
	  String strVal;
	  BigInteger pDecVal;
	  
	  if( pStrVal == null )
	    pStrVal = "0";

	  int head_len = 0;
	  
	  // split drops trailing empty strings, so "7." yields one part while ".5" yields two with an
	  // empty whole part.
	  String[] parts = pStrVal.split("\\.");

	  switch( parts.length )
	  {
	  case 1:
	    strVal = parts[0];
	    // No fraction, so scale zeros are appended. Example: "12" at scale 2 becomes 1200.
	    for( int i=0; i < p_scale; i++ )
	    {
	      strVal += '0';
	    }
	    break;
	  case 2:
	    strVal = parts[0];
	    // Fraction digits beyond the scale are cut and short fractions padded. Example: "1.5" at
	    // scale 3 becomes 1500, and "3.14159" at scale 2 becomes 314. A non-positive scale drops
	    // the fraction.
	    if( p_scale > 0 )
	    {
	      if( p_scale < parts[1].length() )
	      {
	        strVal += parts[1].substring( 0, p_scale );
	      }
	      else
	      {
	        strVal += parts[1];
	        head_len = p_scale - parts[1].length();
	        for( int i=0; i < head_len; i++ )
	        {
	          strVal += '0';
	        }
	      }
	    }
	    break;
	  default: 
	    // More than one '.' yields zero.
	    strVal = "0";
	  }
	  

	  try 
	  {
      pDecVal = new BigInteger( strVal );
	  } 
	  catch( Exception ex )
	  {
	    // Text BigInteger cannot parse, such as letters, also yields zero.
	    strVal = "0";
      pDecVal = new BigInteger( strVal );
	  }
	  
		return pDecVal;
	}
}
