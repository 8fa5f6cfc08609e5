/*
 * Writes one value per schema column from a Java object into a row writer, and reads whether the
 * current project deployment has web services switched on. setRowValue matches each schema column
 * name to a declared field of the same name on the object. It turns the field's text form into the
 * SDK value for the column's type and calls exactly one setter per column, in schema order. Null
 * or empty values become nulls. The strBinary flag picks whether date-like fields are read as
 * Calendar objects or parsed from text.
 */
package com.sybase.esp.wsp;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class WSPOperations {
	
	private static final SDK s_sdk = SDK.getInstance();
	WSPResponse response = new WSPResponse();
	
	/**
	 * Returns the same writer it was given after filling every column. It throws on a missing
	 * field name, unparsable numbers or dates, non-hex binary text, or a decimal wider than the
	 * column allows. A throw can leave the row partly written.
	 */
	public RelativeRowWriter setRowValue(RelativeRowWriter rw, Object object,
			Schema sch, String strBinary) throws Exception {

		// Boolean.valueOf is true only for "true" in any case. Null or any other text gives false,
		// so date columns are then read as Calendar fields.
		boolean isBinary = Boolean.valueOf(strBinary);
		Schema.DataType[] colw = sch.getColumnTypes();
		String[] coln = sch.getColumnNames();
		Integer[] colf = sch.getColumnFullTypes();
		Calendar calendar = Calendar.getInstance();

		for (int i = 0; i < sch.getColumnCount(); i++) {
			
			// getDeclaredField finds only fields declared directly on the object's runtime class,
			// not inherited ones. Each schema column name must match such a field exactly.
			Field field = object.getClass().getDeclaredField(coln[i]);
			// A null field becomes the empty string, so it falls into the setNull branch below.
			String strValue = (field.get(object)) == null ? "" : field.get(object).toString();
			if(strValue != null && strValue.length() > 0)
			{
				switch (colw[i]) {
				case INTEGER:
					// TODO: check if string value& event type are valid
					// column type and constraints
					rw.setInteger(Integer.valueOf(strValue));
					break;
				case DOUBLE:
					rw.setDouble(Double.valueOf(strValue));
					break;
				case LONG:
					rw.setLong(Long.valueOf(strValue));
					break;
				case DATE: {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dt = null;
	
					// Without the flag, the field itself must hold a Calendar, or the cast throws
					// ClassCastException.
					if (!isBinary) {
						calendar = (Calendar) field.get(object);
						sdf.setCalendar(calendar);
						dt = calendar.getTime();
					}else {
						// A value with a T between date and time becomes space-separated so it
						// fits the pattern above.
						strValue = strValue.replace("T", " ");
						dt = sdf.parse(strValue);
					}
					rw.setDate(dt);
				}
					break;
				case TIMESTAMP: {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					Date dt = null;
	
					if (!isBinary) {
						calendar = (Calendar) field.get(object);
						sdf.setCalendar(calendar);
						dt = calendar.getTime();
					}else {
						strValue = strValue.replace("T", " ");
						dt = sdf.parse(strValue);
					}
					rw.setTimestamp(dt);
				}
					break;
				case BIGDATETIME: {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
					Date dt = null;
					if (!isBinary) {
						calendar = (Calendar) field.get(object);
						sdf.setCalendar(calendar);
						dt = calendar.getTime();
					}else {
						strValue = strValue.replace("T", " ");
						// Timestamp.valueOf needs space-separated date and time with an optional
						// fraction. Example: getTime() 5123 ms and getNanos() 123456000 give
						// 123456 µs, keep 456, so the value written is 5123 * 1000 + 456 = 5123456
						// microseconds.
						dt = Timestamp.valueOf(strValue);
					}
					// A Timestamp keeps the microseconds that Date drops.
					rw.setBigDatetime(dt instanceof Timestamp ? BigDatetime.valueOf(dt.getTime() * 1000 + ((Timestamp) dt).getNanos() / 1000 % 1000) : BigDatetime.valueOf(dt));
				}
					break;
				case STRING:
					rw.setString(strValue);
					break;
				case BOOLEAN:
					rw.setBoolean(Boolean.valueOf(strValue));
					break;
				case INTERVAL:
					rw.setInterval(Long.valueOf(strValue));
					break;
				case MONEY:
					// The legacy money type always uses four decimal places, unlike the
					// MONEY01–MONEY15 cases.
					rw.setLegacyMoney(Money.valueOf(strValue, 4));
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
					// Each sized money type carries its own number of decimal places from the data
					// type.
					rw.setMoney(Money.valueOf(strValue, colw[i].getPrecision()));
					break;
				case BINARY:
					// Only upper-case hex digits pass, so "0a" throws while "0A" is decoded.
					if (StringUtils.containsOnly(strValue, "0123456789ABCDEF"))
						rw.setBinary(Schema.DataType.hexDecodeBinary(strValue));
					else
						throw new Exception("The binary data '" + strValue + "' is invalid.");
					break;
				case TIME:
					rw.setTime(TimeOfDay.valueOf(strValue));
					break;
				case FIXEDDECIMAL:
					int precision = colw[i].getPrecision(colf[i]);
					int scale = colw[i].getScale(colf[i]);
					int strLen = 0;
					int actualPrecision = 0;
					int actualScale = 0;
					// Example: "123.45" has its point at index 3, giving 5 digits with 2 after the
					// point. It is accepted for a column whose type allows at least 5 digits and 2
					// decimals.
					int index = strValue.indexOf(".");
					if (index >= 0) {
						actualPrecision = strValue.length() - 1;
						actualScale = strValue.substring(index + 1).length();
					} else {
						actualPrecision = strValue.length();
						actualScale = 0;
					}
					// Both the digit count and the decimal count must fit the column's declared
					// precision and scale; otherwise the row is rejected with the expected size.
					if (actualPrecision <= precision && actualScale <= scale) {
						rw.setFixedDecimal(FixedDecimal.valueOf(strValue, actualPrecision, actualScale));
					} else {
						throw new Exception("The decimal data should be Decimal[" + precision + ", "
								+ scale + "].");
					}
					break;
				default:
					// Column types with no case above are written as null even when the field has
					// a value.
					rw.setNull();
				}
			}else{
				rw.setNull();
			}
		}
		return rw;
	}
	
	/**
	 * Reads the flag from the project's current deployment; any exception from the SDK call passes
	 * to the caller.
	 */
	public boolean verifyWSEnabled(Project prj) throws Exception {

		boolean isWSEnabled = false;
		isWSEnabled = prj.getCurrentDeployment().isWsEnabled();
		
		return isWSEnabled;
	}
		

}
