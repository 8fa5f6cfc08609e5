/*
 * Turns adapter rows and SDK row readers into JSON event message strings. convert(AdapterRow)
 * replaces each record in the row with the string built by convertAepRecord. convertAepRecord
 * finds the record's columns through MetadataService with getRow, then formats them with
 * convertRow. convert(RowReader, …) reads each column with the typed getter chosen by getValue and
 * also finishes in convertRow. Both paths wrap the converted values in an ESPEvent inside an
 * EventMessage and return its toString. The only shared state is the logger, which init sets, so
 * init must run before any method that logs.
 */
package com.sybase.esp.wsp.socket.message.formatter;

import com.sybase.esp.adapter.framework.AepRecord;
import com.sybase.esp.adapter.framework.utilities.AdapterRow;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.wsp.socket.message.ESPEvent;
import com.sybase.esp.wsp.socket.message.EventMessage;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Converts adapter records and ESP rows into JSON event messages.
 */
public class ReaderFormatter
{
  /**
   * Assigned only in init, so convert and destroy, which log through it, need init to have run
   * first.
   */
  private Logger logger;

  public ReaderFormatter()
  {

  }

  public void destroy() {
    logger.info(this.getClass().getCanonicalName() + " is destroying");

  }

  public void init() throws Exception {
    logger = Logger.getLogger("ReaderFormatter");
  }

  /**
   * Works in place and returns the same row. Every element of its data list must be an AepRecord,
   * or the cast fails. Each record is replaced by its JSON string, and all records share one time:
   * the row's timestamp as a UTC string that keeps the Timestamp's own fraction digits.
   */
  public AdapterRow convert(AdapterRow row) throws Exception
  {
    logger.trace("convert(AdapterRow) method beginning");
    // we must keep the messagegroup the same;
    // we may need to make a ESPEvent out of
    // aepRecord row that is a list of records with
    // a transaction coming from an adapter

    // we will updated the aepRecord with an
    // encoded json string from this adapterRow.
    int n = row.getDataList().size();
    // The size is read once before the loop; setData only replaces elements, so the count stays
    // valid.
    for (int i = 0; i < n; i++) {

     AepRecord aeprecord = (AepRecord) row.getData(i);
      row.setData(i,
          convertAepRecord(aeprecord,
              DateConverter.getInstance().convertTimestampToDateTimeString(row.getTimestamp())));

    }
    logger.trace(this.getClass().getCanonicalName() + " convert(AdapterRow) method completed.");
    return row;
  }

  private String convertAepRecord(AepRecord aepRecord, String timestamp)
  {
    // Create a individual Esp Event for each aepRecord
    ESPEvent espEvent = new ESPEvent();
    espEvent.setOpCode(aepRecord.getOpcode().name().toUpperCase());
    espEvent.setTime(timestamp);
    List<Map<String, Object>> msgValue = getRow(aepRecord);
    espEvent.setValue(msgValue);

    // Create and send the aepRecord record.
    EventMessage message = new EventMessage();
    // The URI comes from MetadataService's map keyed "projectTag/streamName"; an unknown pair
    // gives a null espUri.
    String streamUri = MetadataService.getStreamUri(aepRecord.getSourceProjectTag(), aepRecord.getSourceStreamName());
    message.espUri = streamUri;
    message.event = espEvent;
    return message.toString();
  }

  /**
   * for an aepRecord with an associated schema, get the column names the column
   * names with the values list of maps
   */
  private List<Map<String, Object>> getRow(AepRecord aepRecord)
  {
    // The map is a LinkedHashMap filled in schema column order, so position i in the names and
    // types lines up with aepRecord.getValue(i). For a stream that is not in MetadataService the
    // map is null and the next line throws.
    Map<String, Schema.DataType> cnMap = MetadataService.getColumnNameTypeMap(MetadataService.getStreamUri(aepRecord.getSourceProjectTag(),
        aepRecord.getSourceStreamName()));

    String[] columnNames = cnMap.keySet().toArray(new String[cnMap.size()]);
    Schema.DataType[] columnTypes = cnMap.values().toArray(new Schema.DataType[cnMap.size()]);
    // Exactly as many values are read as the schema has columns, whatever the record holds.
    Object[] columnValues = new Object[cnMap.size()];
    for (int i = 0; i < columnValues.length; i++) {
      columnValues[i] = aepRecord.getValue(i);
    }

    return convertRow(columnNames, columnTypes, columnValues);
  }

  /**
   * Convert a row from the row reader to an event message
   *
   * @param rowReader
   * @param formattedDate
   * @param streamUri
   * @return String of the message.
   */
  public String convert(RowReader rowReader, String formattedDate, String streamUri)
  {
    // Create a individual Esp Event for each aepRecord
    ESPEvent espEvent = new ESPEvent();
    espEvent.setOpCode(rowReader.getOperation().name().toUpperCase());
    espEvent.setTime(formattedDate);

    // make the event value which is a list of maps
    String[] columnNames = rowReader.getSchema().getColumnNames();
    Schema.DataType[] columnTypes = rowReader.getSchema().getColumnTypes();

    int n = columnNames.length;

    Object[] columnValues = new Object[n];

    // walk through the rows and get the
    // columnnames and their values
    for (int i = 0; i < n; i++) {
      // Shine-through columns get the same handling as other columns, apart from the trace line. A
      // null column stays null, and the rest are read through getValue.
      if (rowReader.isShineThrough(i)) {
        logger.trace("Column " + i + " is a shinethrough column.");
        if (rowReader.isNull(i)){
          columnValues[i] = null;
        } else {
          columnValues[i] = getValue(rowReader, columnTypes, i);
        }
      }
      else {
        if (rowReader.isNull(i)){
          columnValues[i] = null;
        } else {
          columnValues[i] = getValue(rowReader, columnTypes, i);
        }
      }
    }

    List<Map<String, Object>> msgValue = convertRow(columnNames, columnTypes,columnValues);
    espEvent.setValue(msgValue);

    // create and send the aepRecord record
    EventMessage message = new EventMessage();
    message.espUri = streamUri;
    message.event = espEvent;
    return message.toString();
  }

  /**
   * Picks the getter that matches the schema type. MONEY uses the legacy money getter, MONEY01 to
   * MONEY15 use getMoney, and any type not listed is read as a string.
   */
  private Object getValue(RowReader rowReader, Schema.DataType[] columnTypes, int index)
  {
    Object obj = null;
    Schema.DataType dt = columnTypes[index];
    switch (dt)
    {

      case BIGDATETIME:
        obj = rowReader.getBigDatetime(index);
        break;
      case BINARY:
        obj = rowReader.getBinary(index);
        break;
      case BOOLEAN:
        obj= rowReader.getBoolean(index);
        break;
      case DATE:
        obj = rowReader.getDate(index);
        break;
      case DOUBLE:
        obj = rowReader.getDouble(index);
        break;
      case FIXEDDECIMAL:
        obj = rowReader.getFixedDecimal(index);
        break;
      case INTEGER:
        obj = rowReader.getInteger(index);
        break;
      case INTERVAL:
        obj = rowReader.getInterval(index);
        break;
      case LONG:
        obj = rowReader.getLong(index);
        break;
      case MONEY:
        obj = rowReader.getLegacyMoney(index);
        break;
      case MONEY01:
      case MONEY02:
      case MONEY03:
      case MONEY04:
      case MONEY05:
      case MONEY06:
      case MONEY07:
      case MONEY08:
      case MONEY09:
      case MONEY10:
      case MONEY11:
      case MONEY12:
      case MONEY13:
      case MONEY14:
      case MONEY15:
        obj = rowReader.getMoney(index);
        break;
      case STRING:
        obj = rowReader.getString(index);
        break;
      case TIMESTAMP:
        obj = rowReader.getTimestamp(index);
        break;
      case TIME:
        obj = rowReader.getTime(index);
        break;
      default:
        obj = rowReader.getString(index);
    }
    return obj;
  }

  /**
   * Builds a single LinkedHashMap that keeps the column order and returns it as a one-element
   * list. Null values are stored as explicit null entries, so every column name appears in the
   * output.
   */
  private List<Map<String, Object>> convertRow(String[] columnNames, Schema.DataType[] types, Object[] values)
  {

    int nColumns = columnNames.length;
    DateConverter dateConverter = DateConverter.getInstance();

    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    Map<String, Object> mapOfRow = new LinkedHashMap<String, Object>(nColumns);
    for (int i = 0; i < nColumns; i++) {
      Object value = values[i];
      if (null == value){
        mapOfRow.put(columnNames[i], null);
        continue;
      }

      switch (types[i]) {
        case BIGDATETIME:
          BigDatetime bigDateTime = (BigDatetime) value;
          // The value is in microseconds since the epoch. For 1500 µs: millis = 1, and nanos =
          // 1·1,000,000 + 500·1000 = 1,500,000, which gives .0015 s. floorDiv and floorMod keep
          // values before the epoch right: −1 µs gives millis −1 and nanos 999,999,000, which is
          // 23:59:59.999999.
          long millis = Math.floorDiv(bigDateTime.microseconds(), 1000L);
          Long nanos = Math.floorMod(millis, 1000L) * 1000000 + Math.floorMod(bigDateTime.microseconds(), 1000L)*1000;
          Timestamp timestamp = new Timestamp(millis);
          timestamp.setNanos(nanos.intValue());
          mapOfRow.put(columnNames[i], dateConverter.convertTimestampToDateTimeString(timestamp));
          break;
        case BINARY:
          // Base64 output is ASCII only, so building the String with the platform charset does not
          // alter it.
          byte[] encodedValue = Base64.encodeBase64((byte[]) value);
          String value64 = new String(encodedValue);
          mapOfRow.put(columnNames[i], value64);
          break;
        case DATE:
          // Formatted to whole seconds in UTC, so any milliseconds in the Date are dropped.
          Date date = (Date) value;
          mapOfRow.put(columnNames[i], dateConverter.convertDateToDateString(date));
          break;
        case FIXEDDECIMAL:
        case MONEY:
        case MONEY01:
        case MONEY02:
        case MONEY03:
        case MONEY04:
        case MONEY05:
        case MONEY06:
        case MONEY07:
        case MONEY08:
        case MONEY09:
        case MONEY10:
        case MONEY11:
        case MONEY12:
        case MONEY13:
        case MONEY14:
        case MONEY15:
          // These values are built from the value's string form into a BigDecimal, so the decimal
          // digits are not passed through a double.
          mapOfRow.put(columnNames[i], new BigDecimal(value.toString()));
          break;
        case TIMESTAMP:
          // Unlike DATE, TIMESTAMP keeps milliseconds, using the yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
          // form.
          date = (Date) value;
          mapOfRow.put(columnNames[i], dateConverter.convertDateToDateTimeString(date));
          break;
        case TIME:
          TimeOfDay timeOfDay = (TimeOfDay) value;
          mapOfRow.put(columnNames[i], dateConverter.timeToString(timeOfDay));
          break;
        default:
          // Integer, long, double, boolean, interval and string values go out as the objects the
          // reader returned.
          mapOfRow.put(columnNames[i], value);
          break;
      }
    }
    list.add(mapOfRow);
    return list;
  }

}
