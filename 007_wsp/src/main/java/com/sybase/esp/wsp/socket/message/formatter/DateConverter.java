package com.sybase.esp.wsp.socket.message.formatter;

import com.sybase.esp.sdk.data.TimeOfDay;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Stateless singleton that converts between dates and ISO-style UTC strings, holding one formatter
 * per thread.
 */
public enum DateConverter
{

  INSTANCE;

  /**
   * Return the instance.
   */
  public static DateConverter getInstance()
  {
    return INSTANCE;
  }

  /**
   * SimpleDateFormat is not thread safe, so each thread gets its own instance through ThreadLocal.
   */
  private ThreadLocal<DateFormat> utilDateTimeFormatterSeconds = new ThreadLocal<DateFormat>()
  {
    private static final String iso8601UTCFormatSeconds = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @Override
    public DateFormat get()
    {
      return super.get();
    }

    @Override
    protected DateFormat initialValue()
    {
      // The time zone is set to UTC, so the literal 'Z' matches the zone used to print and parse.
      DateFormat format = new SimpleDateFormat(iso8601UTCFormatSeconds);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
    }

  };

  private ThreadLocal<DateFormat> utilDateTimeFormatterMillis = new ThreadLocal<DateFormat>()
  {
    private static final String iso8601UTCFormatMillis = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Override
    public DateFormat get()
    {
      return super.get();
    }

    @Override
    protected DateFormat initialValue()
    {
      DateFormat format = new SimpleDateFormat(iso8601UTCFormatMillis);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
    }
  };

  private ThreadLocal<DateFormat> utilDateTimeFormatterMicros = new ThreadLocal<DateFormat>()
  {
    private static final String iso8601UTCFormatMicros = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

    @Override
    public DateFormat get()
    {
      return super.get();
    }

    @Override
    protected DateFormat initialValue()
    {
      // SimpleDateFormat reads "SSSSSS" as a count of milliseconds, not microseconds.
      return new SimpleDateFormat(iso8601UTCFormatMicros);
    }
  };

  public String convertDateToDateString(Date date)
  {
    return utilDateTimeFormatterSeconds.get().format(date);
  }

  // Date is yyyy-MM-ddTHH:mm:ssZ
  public Date convertDateStringToDate(String dateString) throws ParseException
  {
    return utilDateTimeFormatterSeconds.get().parse(dateString);
  }

  // Timestamp and LongDateTime is yyyy-MM-ddTHH:mm:ss.SSSZ
  public Date convertDateTimeStringToDate(String dateTimeString) throws ParseException
  {
    return utilDateTimeFormatterMillis.get().parse(dateTimeString);
  }

  public String convertDateToDateTimeString(Date date)
  {
    return utilDateTimeFormatterMillis.get().format(date);
  }

  /**
   * Expects a string with a dot and up to nine fraction digits after it, for example
   * "2020-01-02T03:04:05.123456Z".
   */
  public Timestamp convertDateTimeStringToTimestamp(String dateTimeString) throws ParseException
  {
    // java.sql.timestamp get epoch time to millisecond accuracy
    String msTimeStamp = dateTimeString.toUpperCase().substring(0, dateTimeString.lastIndexOf('.')) + ".000000Z";
    // Fraction replaced by ".000000Z", which the millis pattern parses as zero milliseconds, so
    // this gives whole seconds only.
    Date milliDate = getInstance().convertDateTimeStringToDate(msTimeStamp);
    // The fraction after the dot, padded with zeros to nine digits, is the nanoseconds: "…05.123"
    // gives 123000000 and "…05.123456" gives 123456000.
    int dot = dateTimeString.lastIndexOf('.');
    int nanos = Integer.valueOf((dateTimeString.toUpperCase().replace("Z", "") + "000000000").substring(dot + 1, dot + 10));
    Timestamp ts = new Timestamp(milliDate.getTime());
    ts.setNanos(nanos);
    return ts;

  }

  public String convertTimestampToDateTimeString(java.sql.Timestamp date)
  {
    // Timestamp.toString prints "yyyy-mm-dd hh:mm:ss.fffffffff" with trailing zeros dropped, so
    // the fraction length varies; its fields are local, so the date and time come from the UTC
    // formatter and only the fraction from toString.
    String local = date.toString();
    String utc = convertDateToDateString(date);
    return utc.substring(0, utc.length() - 1) + local.substring(local.lastIndexOf('.')) + "Z";
  }

  public String timeToString(TimeOfDay timeOfDay)
  {
    return timeOfDay.toString();
  }

}
