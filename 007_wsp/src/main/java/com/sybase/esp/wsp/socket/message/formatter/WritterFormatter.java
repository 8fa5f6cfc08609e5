/*
 * Fills an ESP row writer from a JSON payload map, walking the schema's columns in order. For each
 * column it looks up the payload value by column name and makes exactly one writer call: the
 * setter that matches the schema type, or setNull. The value is converted on the way from the
 * shapes JSON yields, namely Double for numbers and String for dates, binary and decimals. Any
 * exception is logged and rethrown, and the same writer is returned on success.
 */
package com.sybase.esp.wsp.socket.message.formatter;

import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Writes the values of a JSON payload map into an ESP row writer, following
 * the column order and types of the stream schema.
 */
public class WritterFormatter {
	private static Logger logger = Logger.getLogger("WritterFormatter");

	public WritterFormatter() {
	}

	public RelativeRowWriter convert(RelativeRowWriter writer,
			Map<String, Object> payloadMap, Schema schema) throws Exception {
		try {

			Object value = null;
			Object schemaValue = null;
			Schema.DataType[] columnTypes = schema.getColumnTypes();
			String[] columnNames = schema.getColumnNames();
            Integer[] columnFullTypes = schema.getColumnFullTypes();
			// Every branch makes exactly one writer call, including the non-string and default
			// cases. This keeps each later value in its own column position.
			for (int i = 0; i < schema.getColumnCount(); i++) {
				value = payloadMap.get(columnNames[i]);
				// A missing key and an explicit JSON null both produce a null column.
				if (value == null) {
					writer.setNull();
				} else {
					switch (columnTypes[i]) {

					// A Double is truncated, so 3.9 becomes 3. Anything else is parsed from its
					// string: "42" works, and "4.2" throws NumberFormatException.
					case INTEGER:
						// numeric values may arrive as Double
						if (value instanceof Double) {
							Double d = (Double) value;
							writer.setInteger(d.intValue());
						} else {
							// String value
							writer.setInteger(new Integer(value.toString()));
						}
						break;
					case DOUBLE:
						// The value must already be a Double; any other type fails the cast.
						writer.setDouble((Double) value);
						break;
					// Expects whole-second form such as "2020-01-02T03:04:05Z"; a value that is
					// not a string is written as null.
					case DATE:
						// ISO UTC DATETIME_FORMAT
						if (value instanceof String) {
							String s = (String) value;
							Date d = DateConverter.getInstance()
									.convertDateStringToDate(s);
							writer.setDate(d);
						} else {
							writer.setNull();
						}
						break;
					// Expects millisecond form, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
					case TIMESTAMP:
						// ISO UTC DATETIME_FORMAT
						if (value instanceof String) {
							String s = (String) value;
							writer.setTimestamp(DateConverter.getInstance()
									.convertDateTimeStringToDate(s));
						} else {
							writer.setNull();
						}
						break;
					case BIGDATETIME:
						// ISO UTC converted to bigDateTime
						String s = (String) value;
                        Timestamp ts = DateConverter.getInstance()
									.convertDateTimeStringToTimestamp(s);
						long millis = ts.getTime();
						// Whole seconds in microseconds plus the fraction. For "…05.123456Z"
						// getTime ends in …5123 ms; removing the 123 leaves S·1000 ms, times 1000
						// gives S·1,000,000, and nanos/1000 adds 123456.
						writer.setBigDatetime(BigDatetime.valueOf(((millis - millis % 1000) * 1000+ts.getNanos()/1000)));
						break;
					case LONG:
						// numeric values may arrive as Double
						if (value instanceof Double) {
							Double d = (Double) value;
							writer.setLong(d.longValue());
						} else {
							// String one
							writer.setLong(new Long(value.toString()));
						}
						break;
					case STRING:
						writer.setString(value.toString());
						break;
					case BOOLEAN:
						writer.setBoolean((Boolean) value);
						break;
					case INTERVAL:
						// interval arrives as a Double or as a String
						if (value instanceof Double) {
							Double d = (Double) value;
							writer.setInterval(d.longValue());
						} else {
							writer.setInterval(new Long(value.toString()));
						}
						break;
					// Passes a fixed 4 where the MONEY01 to MONEY15 case passes the column type's
					// precision.
					case MONEY:
						// money arrives as a Double or as a String
						if (value instanceof Double) {
							writer.setLegacyMoney(Money.valueOf(
									((Double) value).toString(), 4));
						} else {
							writer.setLegacyMoney(Money.valueOf(
									(String) value, 4));
						}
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
						// money arrives as a Double or as a String
						if (value instanceof Double) {
							writer.setMoney(Money.valueOf(
									((Double) value).toString(), columnTypes[i]
											.getPrecision()));
						} else {
							writer.setMoney(Money.valueOf((String) value,
									columnTypes[i].getPrecision()));
						}

						break;
					case BINARY:
						// binary is a base64 encoded String
						writer.setBinary(Base64.decodeBase64(((String) value)
								.getBytes("UTF-8")));
						break;
					case TIME:
						// time is a String
						writer.setTime(TimeOfDay.valueOf((String) value));
						break;
					// valueLen counts every character except the dot, and valueScale counts the
					// characters after it. "123.45" gives 5 and 2, so a Decimal[4, 2] column
					// throws. A minus sign also counts: "-1.5" gives 3. The value's own length and
					// scale are what is written.
					case FIXEDDECIMAL:
						// fixedDecimal
						s = (String) value;
                        int precision = columnTypes[i].getPrecision(columnFullTypes[i].intValue());
                        int scale = columnTypes[i].getScale(columnFullTypes[i]);
						int valueLen = 0;
						int valueScale = 0;
						int index = s.indexOf(".");
						if (index >= 0) {
							valueLen = s.length() - 1;
							valueScale = s.substring(index + 1).length();
						} else {
							valueLen = s.length();
						}
						if (valueLen > precision || valueScale > scale) {
							throw new Exception(
									"The decimal data should be Decimal["
											+ precision + ", " + scale + "].");
						}
						writer.setFixedDecimal(FixedDecimal.valueOf(s,
								valueLen, valueScale));
						break;
					// Types not listed are written as null.
					default:
						// set to null rather than put a string
						writer.setNull();
					}
				}
			}
		} catch (Exception ex) {
			// Logs the message and rethrows the same exception, so the caller sees the original
			// failure; columns set before it remain in the writer.
			logger.error("Caught exception formatting publishing record for ESP.");
			logger.error(ex.getMessage());
			logger.trace(ex);
			throw ex;
		}
		return writer;
	}
}
