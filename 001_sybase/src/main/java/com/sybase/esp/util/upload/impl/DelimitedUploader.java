/*
 * Reads a UTF-8 text file line by line, splits each non-empty line on one delimiter character and
 * publishes it as a single row to a stream of the project. For each stream name met, a message
 * writer and the stream's column types are fetched once and cached in two maps. These maps persist
 * across uploads until close clears them. Each field is converted by its column type and written
 * in column order through a relative row writer. doUpload publishes row by row, while
 * doBlockUpload groups rows of a single stream into transaction blocks of m_blockSize rows;
 * doCreatePublisher sets buffering to match, and both upload methods commit at the end.
 */
package com.sybase.esp.util.upload.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Stream.Operation;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.PublisherOptions.BlockingMode;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Schema.DataType;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.util.upload.UploadException;
import com.sybase.esp.util.upload.Uploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

public class DelimitedUploader extends Uploader {

	/**
	 * Indicates if rows include the name of the stream to receive the row and
	 * the row operation before information for each column.
	 */
	boolean m_hasStreamAndOp;

	/** message writers indexed by stream name */
	Map<String, MessageWriter> m_writers;

	/** data types indexed by stream name */
	Map<String, DataType[]> m_dataTypes;

	/**
	 * Constructs an uploader for use uploading delimited data files. A delimiter
	 * must be specified. If each row of data does not contain the stream name and
	 * operation, then the default stream and operation settings must be used.
	 * 
	 * @param project_uri
	 *            not used by this uploader
	 * @param delim
	 *            the column delimiter
	 * @param hasStreamAndOp
	 *            indicates if rows include the name of the stream to receive the
	 *            row and the row operation before information for each column.
	 */
	public DelimitedUploader(String project_uri, char delim, boolean hasStreamAndOp) {
		// project_uri is ignored, and both caches start empty and are filled lazily, one entry per
		// stream name, during uploads.
		m_delim = delim;
		m_hasStreamAndOp = hasStreamAndOp;
		m_writers = new HashMap<String, MessageWriter>();
		m_dataTypes = new HashMap<String, DataType[]>();
	}

	/**
	 * Shared zero-length result for empty lines and the type token for toArray, so no new empty
	 * arrays are allocated.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.esp.util.upload.Uploader#doUpload(java.io.File)
	 */
	@Override
	public long doUpload(File file) throws UploadException, FileNotFoundException, IOException {
		BufferedReader r = null;
		Schema schema;
		MessageWriter w;
		RelativeRowWriter rr;
		DataType[] types;
		String str;
		String[] record;
		Date d;
		int i, offset = 0;
		String stream = null;
		Operation op = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(file),													Charset.forName("UTF-8")));

			// Without per-row stream and operation fields, every row goes to one stream with one
			// operation, so both defaults are required before any line is read.
			if (!m_hasStreamAndOp) {
				if (null == m_streamName || null == m_operation) {
					r.close();
					throw new UploadException("Default stream and operation must be specified", -1, null);
				}
				stream = m_streamName;
				op = m_operation;
			} else {
				// With them, fields 0 and 1 of each row hold the stream name and the operation
				// character, so data columns start at index 2.
				offset += 2;
			}

			m_totalRows = 0L;
			m_currentUploadCount = 0L;
			// Counts byte notifications already sent; it scales the next threshold.
			int pos = 0;
			while ((str = r.readLine()) != null) {
				try {
					record = splitString(str, m_delim);
					if (record.length == 0)
						continue; // empty line
					if (m_hasStreamAndOp) {
						// A configured default overrides the row's own value, but the two leading
						// fields must still be present because the column count check includes
						// them.
						stream = null == m_streamName ? record[0] : m_streamName;
						// Only the first character of the operation field is parsed; an empty
						// field is null here, and the resulting exception is handled as a bad row.
						op = null == m_operation ? Operation.parseCharacter(record[1].charAt(0)) : m_operation;
					}
					w = m_writers.get(stream);
					// First row for this stream: fetch its writer and effective schema column
					// types once and cache both under the stream name.
					if (null == w) {
						Stream strm = m_project.getStream(stream);
						w = m_publisher.getMessageWriter(strm);
						m_writers.put(stream, w);
						schema = strm.getEffectiveSchema();
						types = schema.getColumnTypes();
						m_dataTypes.put(stream, types);
					}
					types = m_dataTypes.get(stream);
					// Example: a stream with 3 columns and offset 2 needs exactly 5 fields;
					// trailing empty fields count too, since the split keeps them as nulls.
					if (types.length + offset != record.length) {
						throw new ParseException("Invalid number of columns", (int) m_totalRows);
					}

					rr = w.getRelativeRowWriter();

					rr.startRow();
					rr.setOperation(op);
					for (i = offset; i < record.length; ++i) {
						// Empty fields arrive as null from splitString and become null column
						// values whatever the column type.
						if (null == record[i]) {
							rr.setNull();
							continue;
						}
						// Field i maps to schema column i - offset.
						switch (types[i - offset]) {
						case BIGDATETIME:
							rr.setBigDatetime(BigDatetime.valueOf(record[i], m_timeZone));
							break;
						case BINARY:
							rr.setBinary(DataType.hexDecodeBinary(record[i]));
							break;
						case BOOLEAN:
							rr.setBoolean(DataType.parseBoolean(record[i]));
							break;
						case DATE:
							rr.setDate(m_dateFormatterToUse.parse(record[i]));
							break;
						case DOUBLE:
							rr.setDouble(Double.parseDouble(record[i]));
							break;
						case FIXEDDECIMAL:
							rr.setFixedDecimal(FixedDecimal.valueOf(record[i]));
							break;
						case INTEGER:
							rr.setInteger(Integer.parseInt(record[i]));
							break;
						case INTERVAL:
							rr.setInterval(Long.parseLong(record[i]));
							break;
						case LONG:
							rr.setLong(Long.parseLong(record[i]));
							break;
						case MONEY:
							// Legacy money uses the configured m_legacyPrecision, while MONEY01 to
							// MONEY15 take their precision from the column type itself.
							rr.setLegacyMoney(Money.valueOf(record[i], m_legacyPrecision));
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
							rr.setMoney(Money.valueOf(record[i], types[i - offset].getPrecision()));
							break;
						case STRING:
							rr.setString(record[i]);
							break;
						case TIME:
							rr.setTime(TimeOfDay.valueOf(record[i]));
							break;
						case TIMESTAMP:
							// A dot in the value selects the formatter for fractional timestamps;
							// otherwise the plain date formatter parses it.
							if (record[i].indexOf('.') != -1)
								d = m_timestampFormatterToUse.parse(record[i]);
							else
								d = m_dateFormatterToUse.parse(record[i]);
							rr.setTimestamp(d);
							break;
						default:
							break;
						}
					}
					rr.endRow();
					m_publisher.publish(w);
					m_totalRows++;

					if(null != m_listener) {
						if(m_regType == RegistrationType.COUNT_RECORDS) {
							// Record notifications fire when the row count is a multiple of the
							// interval, e.g. interval 1000 fires at rows 1000, 2000 and so on.
							if((m_totalRows % m_notificationInterval) == 0) {
								m_listener.records(m_totalRows);								
							}
						}
						else {
							// Counts characters of the line without its terminator. Since pos
							// starts at 0, the first row always notifies, then again once the
							// total exceeds interval times pos; e.g. interval 100 with
							// 40-character lines notifies after rows 1, 3 and 6.
							m_currentUploadCount += str.length();
							if(m_currentUploadCount > (m_notificationInterval * pos)) {
								pos += 1;
								m_listener.bytes(m_currentUploadCount);
							}
						}
					}
				} catch (Exception e) {
					// A bad row goes to processUploadError (numbered from 1), which throws or, with a
					// listener, counts it and the loop moves on to the next line.
					processUploadError(m_listener, m_totalRows + 1, e);
				}
			}

		} finally {
			// The reader is closed even when a row error escapes the loop; commit below runs only
			// when the whole file was read without one.
			if (r != null) {
				r.close();
			}
		}
		m_publisher.commit();
		return m_totalRows;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sybase.esp.util.upload.Uploader#doBlockUpload(java.io.File)
	 */
	@Override
	public long doBlockUpload(File file) throws UploadException, FileNotFoundException, IOException {
		BufferedReader r = null;
		Schema schema;
		MessageWriter w;
		RelativeRowWriter rr = null;
		DataType[] types;
		String str;
		String[] record;
		// Tracks whether a transaction block is open on the writer.
		boolean inBlock = false;
		Date d;
		int i, offset = 0;
		String stream = null;
		Operation op = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(file),													Charset.forName("UTF-8")));

			if (!m_hasStreamAndOp) {
				if (null == m_streamName || null == m_operation) {
					r.close();
					throw new UploadException("Default stream and operation must be specified", -1, null);
				}
				stream = m_streamName;
				op = m_operation;
			} else {
				offset += 2;
			}
			
			m_totalRows = 0L;
			m_currentUploadCount = 0L;
			int pos = 0;
			while ((str = r.readLine()) != null) {
				try {
					record = splitString(str, m_delim);
					if (record.length == 0)
						continue; // empty line
					if (m_hasStreamAndOp) {
						stream = null == m_streamName ? record[0] : m_streamName;
						op = null == m_operation ? Operation.parseCharacter(record[1].charAt(0)) : m_operation;
					}
					w = m_writers.get(stream);
					if (null == w) {
						// Only one stream per block upload; a second stream name is a row error.
						// The writer cache persists across calls, so a stream cached by an earlier
						// upload also counts.
						if (m_writers.size() > 0) {
							throw new ParseException("Multiple streams not supported in block publishing", (int) m_totalRows);
						}
						Stream strm = m_project.getStream(stream);
						w = m_publisher.getMessageWriter(strm);
						m_writers.put(stream, w);
						schema = strm.getEffectiveSchema();
						types = schema.getColumnTypes();
						m_dataTypes.put(stream, types);
					}
					types = m_dataTypes.get(stream);
					if (types.length + offset != record.length) {
						throw new ParseException("Invalid number of columns",	(int) m_totalRows);
					}

					// A block is opened lazily on the first row after the previous block ended.
					if (!inBlock) {
						w.startTransaction(0);
						inBlock = true;
					}
					rr = w.getRelativeRowWriter();

					rr.startRow();
					rr.setOperation(op);
					for (i = offset; i < record.length; ++i) {
						if (null == record[i]) {
							rr.setNull();
							continue;
						}
						switch (types[i - offset]) {
						case BIGDATETIME:
							rr.setBigDatetime(BigDatetime.valueOf(record[i], m_timeZone));
							break;
						case BINARY:
							rr.setBinary(DataType.hexDecodeBinary(record[i]));
							break;
						case BOOLEAN:
							rr.setBoolean(DataType.parseBoolean(record[i]));
							break;
						case DATE:
							rr.setDate(m_dateFormatterToUse.parse(record[i]));
							break;
						case DOUBLE:
							rr.setDouble(Double.parseDouble(record[i]));
							break;
						case FIXEDDECIMAL:
							rr.setFixedDecimal(FixedDecimal.valueOf(record[i]));
							break;
						case INTEGER:
							rr.setInteger(Integer.parseInt(record[i]));
							break;
						case INTERVAL:
							rr.setInterval(Long.parseLong(record[i]));
							break;
						case LONG:
							rr.setLong(Long.parseLong(record[i]));
							break;
						case MONEY:
							rr.setLegacyMoney(Money.valueOf(record[i], m_legacyPrecision));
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
							rr.setMoney(Money.valueOf(record[i], types[i - offset].getPrecision()));
							break;
						case STRING:
							rr.setString(record[i]);
							break;
						case TIME:
							rr.setTime(TimeOfDay.valueOf(record[i]));
							break;
						case TIMESTAMP:
							if (record[i].indexOf('.') != -1)
								d = m_timestampFormatterToUse.parse(record[i]);
							else
								d = m_dateFormatterToUse.parse(record[i]);
							rr.setTimestamp(d);
							break;
						default:
							break;
						}
					}
					m_totalRows++;
					// The block closes after every m_blockSize-th row, e.g. with size 100 after
					// rows 100, 200 and so on, and the next row opens a new one.
					if (inBlock && m_totalRows % m_blockSize == 0) {
						rr.endRow();
						w.endBlock();
						inBlock = false;
					} else {
						rr.endRow();
					}

					if(null != m_listener) {
						if(m_regType == RegistrationType.COUNT_RECORDS) {
							if((m_totalRows % m_notificationInterval) == 0) {
								m_listener.records(m_totalRows);								
							}
						}
						else {
							m_currentUploadCount += str.length();
							if(m_currentUploadCount > (m_notificationInterval * pos)) {
								pos += 1;
								m_listener.bytes(m_currentUploadCount);
							}
						}
					}
				} catch (Exception e) {
					processUploadError(m_listener, m_totalRows + 1, e);
				}
			}

		} finally {
			// A partly filled last block is ended and published here, including when a row error
			// leaves the loop.
			if (inBlock) {
				for (MessageWriter mw : m_writers.values()) {
					mw.endBlock();
					m_publisher.publish(mw);
				}
			}
			// Close failures are only printed, so they do not replace an exception already leaving
			// the try block.
			try {
				if (r != null) {
					r.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_publisher.commit();
		return m_totalRows;
	}

	/**
	 * closes publisher and clears internal references
	 */
	@Override
	public void close() throws IOException {
		// The publisher is null when it was never created.
		if(null != m_publisher) {
			m_publisher.close();
		}
		// With the caches cleared, the next upload fetches writers and column types again.
		m_dataTypes.clear();
		m_writers.clear();
		super.close();
		
	}

	/**
	 * this isn't currently supported for this format
	 */
	@Override
	public long profile(File file) throws IOException {
		// Profiling is not available for delimited files; every call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public long getProcessRecords() {
		return m_totalRows;
	}

	@Override
	protected void doCreatePublisher() throws IOException, LoginException {
		PublisherOptions po = null;
		// A block size below 1 means row-by-row uploads, so only asynchronous publishing is set.
		if (m_blockSize < 1) {
			po = new PublisherOptions.Builder().setAsyncPublishing(true).create();
		} else {
			// Buffer size is four times the block size with a floor of 1024, e.g. block size 100
			// gives 1024 and 500 gives 2000; blocks are then sent in explicit blocking mode.
			int bufsize = (1024 > (4 * m_blockSize)) ? 1024 : (4 * m_blockSize);
			po = new PublisherOptions.Builder().setBufferSize(bufsize).setBlockingMode(BlockingMode.EXPLICIT)
					.setAsyncPublishing(true).create();
		}
		m_publisher = m_project.createPublisher(po);
		m_publisher.connect();
	}
	
	/**
	 * Splits at every delimiter with no quoting or escaping, so a field can never contain the
	 * delimiter. Example with a comma: a,,b gives [a, null, b], a trailing comma adds a final
	 * null, a lone comma gives [null, null] and an empty line gives an empty array.
	 */
	private static String[] splitString(String s, char delim) {
		// empty fields become null entries

		char[] chars = s.toCharArray();
		if (chars.length == 0)
			return EMPTY_STRING_ARRAY;
		List<String> strings = new ArrayList<String>();
		int fieldLen = 0;
		int fieldStart = 0;
		int i = 0;
		while (i < chars.length) {
			if (chars[i] == delim) {
				if (fieldLen == 0)
					strings.add(null);
				else
					strings.add(new String(chars, fieldStart, fieldLen));
				fieldStart = i + 1;
				fieldLen = 0;
				i++;
				continue;
			}
			i++;
			fieldLen++;
		}
		// The field after the last delimiter is always added, which is why a trailing delimiter
		// yields a final null.
		if (fieldLen == 0)
			strings.add(null);
		else
			strings.add(new String(chars, fieldStart, fieldLen));
		return strings.toArray(EMPTY_STRING_ARRAY);
	}
	
}
