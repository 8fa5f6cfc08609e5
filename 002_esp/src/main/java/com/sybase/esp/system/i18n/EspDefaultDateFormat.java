package com.sybase.esp.system.i18n;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A default locale-sensitive format for formatting and parsing dates.
 */
class EspDefaultDateFormat implements EspDateFormat {

  /**
   * The given SimpleDateFormat is changed in place when its pattern has SSSSSS, so it should not
   * be shared with other code.
   */
  public EspDefaultDateFormat(String name, SimpleDateFormat format, EspLocale locale) {
    _name = name;
    _format = format;
    _locale = locale;

    _macrosecondEnabled = false;
    _macrosecondPrefix = null;
    _macrosecondPos = 0;
    _macrosecondPrefixLen = 0;

    // The original pattern is saved before applyPattern changes the formatter.
    _pattern = _format.toPattern();

    // Parse pattern, if macroseconds specifier has inserted, prepare
    // for delivering more precision

    // To figure out all parse fields positions and fields' offset.
    // NOTE: SimpleDateFormat has no sub-millisecond field, so the
    // six-digit SSSSSS specifier is handled here.

    int fieldPosOffset = 0;
    int fieldPosBegin = 0;
    FieldPosition milliSecondFieldPos = null;
    StringBuffer milliSecondBuf = null;

    // The formatter's pattern with macroseconds is switched to a
    // pattern with ms; _pattern keeps the original one
    if (_pattern.indexOf("SSSSSS") >= 0) {
      // SimpleDateFormat cannot format six fraction digits, so the formatter works with three and
      // the extra digits are added and removed by this class.
      _format.applyPattern(_pattern.replace("SSSSSS", "SSS"));

      // Calling order is not important, only the contesting
      // position matters
      milliSecondFieldPos = new FieldPosition(DateFormat.Field.MILLISECOND);
      milliSecondBuf = new StringBuffer(20);
      // A sample formatted at the current time is used to find where the millisecond field falls
      // in the output.
      long milliSecondsSample = System.currentTimeMillis();
      milliSecondBuf = _format.format(new Long(milliSecondsSample), milliSecondBuf, milliSecondFieldPos);
      int milliSecondPos = milliSecondFieldPos.getBeginIndex();

      // The extra milliseconds digits may not be delimited from
      // other fields immediately when formatting.
      // Find out other fields parts that textually closest to
      // milliseconds part, boundary of milliseconds and those
      // parts is the boundary of replacement.

      // All fields other than milliseconds
      final DateFormat.Field fields[] = {
          DateFormat.Field.AM_PM, DateFormat.Field.DAY_OF_MONTH,
          DateFormat.Field.DAY_OF_WEEK, DateFormat.Field.DAY_OF_WEEK_IN_MONTH,
          DateFormat.Field.DAY_OF_YEAR, DateFormat.Field.ERA, DateFormat.Field.HOUR0,
          DateFormat.Field.HOUR1, DateFormat.Field.HOUR_OF_DAY0, DateFormat.Field.HOUR_OF_DAY1,
          DateFormat.Field.MINUTE, DateFormat.Field.MONTH, DateFormat.Field.SECOND,
          DateFormat.Field.TIME_ZONE, DateFormat.Field.WEEK_OF_MONTH,
          DateFormat.Field.WEEK_OF_YEAR, DateFormat.Field.YEAR
      };

      for (int i = 0; i < fields.length; i++) {
        milliSecondBuf.setLength(0);
        FieldPosition fieldPos = new FieldPosition(fields[i]);
        milliSecondBuf = _format.format(new Long(milliSecondsSample), milliSecondBuf, fieldPos);

        // At such point, we are supposed to get the sample string
        // -- milliSecondBuf
        if ((fieldPos.getEndIndex() <= milliSecondPos) && (fieldPos.getEndIndex() > fieldPosOffset)) {
          fieldPosOffset = fieldPos.getEndIndex();
        }
      }// for(int i=0;i < fields.length;i++)

      // Now I have sample, the textual boundary of milliseconds
      // part, every I need to know is the overlap of textual
      // boundary between milliseconds and other parts, that part
      // of boundary is the replacement boundary, micro seconds are
      // replaced there
      //
      // _macrosecondPos: -2 = no prefix, at a fixed offset; 0 = first
      // occurrence of the prefix; -1 = last occurrence; n = n-th
      // further occurrence
      if (fieldPosOffset == milliSecondPos) {
        // a least milliseconds are at the head
        if (fieldPosOffset == 0) {
          // Nothing now field comes before ms, so leave
          // replacement range empty
          _macrosecondPrefix = null;
          // The milliseconds start the output, so parsing reads the fraction from offset 0.
          _macrosecondPrefixLen = 0;
          _macrosecondEnabled = true;
          _macrosecondPos = -2;
        } else {
          // No text separates the ms part from the field before it, so parsing reads the
          // fraction at its offset in the sample
          _macrosecondPrefix = null;
          _macrosecondPrefixLen = milliSecondPos;
          _macrosecondEnabled = true;
          _macrosecondPos = -2;
        }// if (fieldPosOffset == 0 )
      }// if (fieldPosOffset == milliSecondPos )
      else {
        // For pattern "HH:mm:ss.SSSSSS" the prefix is ".", the text between the seconds and the
        // fraction.
        _macrosecondPrefix = milliSecondBuf.substring(fieldPosOffset, milliSecondPos);
        _macrosecondPrefixLen = _macrosecondPrefix.length();

        _macrosecondEnabled = true;

        // indicates on which position where macroseconds should
        // be extracted
        if (milliSecondBuf.indexOf(_macrosecondPrefix) == fieldPosOffset) {
          _macrosecondPos = 0;
        } else if (milliSecondBuf.lastIndexOf(_macrosecondPrefix) == fieldPosOffset) {
          _macrosecondPos = -1;
        } else {
          // If an earlier occurrence is the one we want, posFind counts the extra occurrences to
          // skip; it must match fieldPosOffset, found from this same buffer.
          int posFind = 0;
          int posOcc = milliSecondBuf.indexOf(_macrosecondPrefix);

          while (posOcc != fieldPosOffset) {
            posOcc = milliSecondBuf.indexOf(_macrosecondPrefix, posOcc + _macrosecondPrefixLen);

            posFind++;
          }// while( posOcc!= fieldPosOffset )

          _macrosecondPos = posFind;
        }// if... else

      }// if... else

    }// if (_pattern.indexOf("SSSSSS") >= 0 )

  }// EspDefaultDateFormat

  public String getName() {
    return _name;
  }

  public String toPattern() {
    return _pattern;
  }

  public String format(Date date) {
    if (date == null) {
      return "";
    } else {
      return _format.format(date);
    }
  }

  public String format(long milliseconds) {
    return _format.format(new Date(milliseconds));
  }

  public String format(Long milliseconds) {
    if (milliseconds == null) {
      return "";
    } else {
      return _format.format(new Date(milliseconds.longValue()));
    }
  }

  /**
   * Takes a count of microseconds. Example: 1500123456 gives sub_micro 500123 and a whole-second
   * time of 1500 ms.
   */
  public String formatMacroseconds(long macroseconds) {
    // Split off the sub-second part in microseconds
    long sub_micro = macroseconds % 1000000;
    // Java's % keeps the sign, so -1 gives -1. Adding 1000000 makes it 999999, and the second is
    // rounded down to -1000 ms.
    if (sub_micro < 0) {
      // Negative values
      sub_micro += 1000000;
    }

    long micro = macroseconds - sub_micro;

    micro /= 1000;

    if (_macrosecondEnabled) {
      // Most close fast route
      FieldPosition milliSecondFieldPos = new FieldPosition(DateFormat.Field.MILLISECOND);

      StringBuffer milliSecondBuf = new StringBuffer(15);

      milliSecondBuf = _format.format(new Date(micro), milliSecondBuf, milliSecondFieldPos);
      int milliSecondPos = milliSecondFieldPos.getBeginIndex();

      if (milliSecondPos >= 0) {
        // The three formatted millisecond digits are replaced by all six fraction digits,
        // zero-padded: 500123 prints as "500123".
        milliSecondBuf.replace(milliSecondPos, milliSecondPos + 3, MACROSECOND_FORMAT.format(sub_micro));
      }

      return milliSecondBuf.toString();

    } else {
      // incorporate the sub-micro into the micro
      micro += (sub_micro / 1000);

      return _format.format(new Date(micro));
    }
  }

  public String formatMacroseconds(Long macroseconds) {
    if (macroseconds == null) {
      return "";
    } else {
      return formatMacroseconds(macroseconds.longValue());
    }
  }

  public Date parse(String sdate) throws EspLocaleException {
    try {
      if (sdate == null) {
        return null;
      }
      if (sdate.length() == 0) {
        return null;
      }
      sdate = sdate.trim();
      if (sdate.length() == 0) {
        return null;
      }
      // DateFormat.parse may ignore extra text after the date.
      return _format.parse(sdate);
    } catch (ParseException e) {
      throw new EspLocaleException(10222,
          "Can not parse the date string({0}) to a valid date object with the pattern({2}) configured by the format name({1}) because of ({3})!",
          new Object[] {
              sdate, _name, _format.toPattern(), e.getMessage()
          });
    }
  }

  public Date parse2(String sdate) {
    try {
      return parse(sdate);
    } catch (EspLocaleException ex) {
      EspLocaleUtil.logException(ex, _locale);
      return null;
    }
  }

  public long parse2Milliseconds(String sdate) throws EspLocaleException {
    try {
      if (sdate == null) {
        return 0L;
      }
      if (sdate.length() == 0) {
        return 0L;
      }
      sdate = sdate.trim();
      if (sdate.length() == 0) {
        return 0L;
      }
      Date datetime = _format.parse(sdate);
      // If an error is thrown here, the message has only three arguments, so placeholder {3} stays
      // unfilled.
      return datetime.getTime();
    } catch (ParseException e) {
      throw new EspLocaleException(10222,
          "Can not parse the date string({0}) to a valid date object with the pattern({2}) configured by the format name({1}) because of ({3})!",
          new Object[] {
              sdate, _name, _format.toPattern()
          });
    }
  }

  public long parse2Milliseconds2(String sdate) {
    try {
      return parse2Milliseconds(sdate);
    } catch (EspLocaleException ex) {
      EspLocaleUtil.logException(ex, _locale);
      return 0L;
    }
  }

  public long parse2Macroseconds(String sdate) throws EspLocaleException {
    try {
      if (sdate == null) {
        return 0L;
      }
      if (sdate.length() == 0) {
        return 0L;
      }
      sdate = sdate.trim();

      int macroseconds = 0;

      if (sdate.length() == 0) {
        return 0L;
      }

      // Adjusting for sub-milliseconds
      if (_macrosecondEnabled) {
        int macroOffset = 0;

        String subString = null;

        switch (_macrosecondPos) {
          case -2:
            // no prefix, the ms part starts _macrosecondPrefixLen characters in
            macroOffset = 0;
            break;
          case -1:
            // Cases -2, -1, 0 and n match the _macrosecondPos values set up in the constructor.
            macroOffset = sdate.lastIndexOf(_macrosecondPrefix);
            break;
          case 0:
            macroOffset = sdate.indexOf(_macrosecondPrefix);
            break;
          default:
            macroOffset = sdate.indexOf(_macrosecondPrefix);
            int len = 0;

            // Skips _macrosecondPos further occurrences; it stops at -1 if the text has fewer than
            // that.
            while (len < _macrosecondPos) {
              if (macroOffset < 0) {
                break;
              }
              macroOffset = sdate.indexOf(_macrosecondPrefix, macroOffset + _macrosecondPrefixLen);
              len++;
            }// while( len < macrosecondPos )
            break;
        }// switch(macrosecondPos)

        if (macroOffset >= 0) {
          int cntOffset = macroOffset + _macrosecondPrefixLen;
          int len = 0;
          int strlen = sdate.length();
          strlen = strlen - cntOffset;

          // Reads up to six fraction digits after the prefix.
          while ((len < 6) && (len < strlen)) {
            if (Character.isDigit(sdate.charAt(cntOffset + len)) == false) {
              break;
            }
            len++;
          }// while length

          // Three digits or fewer are left to the normal millisecond parse below.
          if (len > 3) {
            subString = sdate.substring(cntOffset, cntOffset + len);

            // Scales to microseconds: "1234" gives 123400, "12345" gives 123450.
            switch (subString.length()) {
              case 4:
                // Using multiplication and no pow
                int radix = 10;
                radix *= 10;
                radix *= 1;
                macroseconds = Integer.parseInt(subString) * radix;
                break;
              case 5:
                macroseconds = Integer.parseInt(subString) * 10;
                break;
              case 6:
                macroseconds = Integer.parseInt(subString);
                break;
              default:
                break;
            }// switch(len)

          }// if( len > 3 )

          // A fraction of zero takes the plain parse path, which gives the same result.
          if (macroseconds > 0) {
            // Remove the partial milliseconds and keep the part before
            // milliseconds
            StringBuffer reset = new StringBuffer(sdate);
            // The whole fraction is replaced by "000" so the three-digit formatter can parse the
            // text.
            reset.replace(cntOffset, cntOffset + len, "000");
            Date datetime = _format.parse(reset.toString());

            // Wipe off possible milliseconds out of parse
            long milliseconds = datetime.getTime();
            // Dropping to whole seconds and then scaling to microseconds leaves room to add the
            // fraction: 5000 ms gives 5000000 µs.
            milliseconds /= 1000;
            milliseconds *= 1000000;

            milliseconds += macroseconds;

            return milliseconds;

          }// if( macroseconds > 0 )

        }// if( macroOffset >=0 )

      }// if(MacrosecondEnabled)

      Date datetime = _format.parse(sdate);
      // Plain path: milliseconds times 1000 gives microseconds.
      return datetime.getTime() * 1000;

    } catch (ParseException e) {
      throw new EspLocaleException(10222,
          "Can not parse the date string({0}) to a valid date object with the pattern({2}) configured by the format name({1}) because of ({3})!",
          new Object[] {
              sdate, _name, _format.toPattern()
          });
    }
  }

  public long parse2Macroseconds2(String sdate) {
    try {
      return parse2Macroseconds(sdate);
    } catch (EspLocaleException ex) {
      EspLocaleUtil.logException(ex, _locale);
      return 0L;
    }
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(_name);
    buffer.append("(");
    buffer.append(_pattern);
    buffer.append(")");

    return buffer.toString();
  }

  /** The name of this format. */
  private String _name;

  /** The underlying date format. */
  private SimpleDateFormat _format;

  private EspLocale _locale;

  // Informations collected from pattern string for microseconds
  // purpose
  private boolean _macrosecondEnabled;

  private String _macrosecondPrefix;

  private int _macrosecondPos;

  private int _macrosecondPrefixLen;

  private String _pattern;

  /**
   * Pads a microsecond count to six digits: 123 gives "000123".
   */
  private static DecimalFormat MACROSECOND_FORMAT = new DecimalFormat("000000");

}// class EspDefaultDateFormat implements EspDateFormat
