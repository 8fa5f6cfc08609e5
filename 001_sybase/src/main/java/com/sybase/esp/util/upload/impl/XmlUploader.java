/*
 * Reads a text file one line at a time, where each line holds a single element such as <Trades
 * price="1" />, and publishes each line as one row to a stream. It uses the project and publisher
 * inherited from Uploader to do this. A small state machine in parseXmlString turns each line into
 * a name-to-value map. The stream name and opcode come from that map unless m_streamName or
 * m_operation fix them. The first row for a stream creates its MessageWriter and caches the
 * schema's column types and names, which later rows reuse. doUpload publishes row by row, while
 * doBlockUpload groups rows of a single stream into blocks of m_blockSize. doCreatePublisher picks
 * publisher options from that same block size, and close releases the publisher and the cached
 * writers.
 */
package com.sybase.esp.util.upload.impl;

import com.sybase.esp.sdk.Stream;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * XmlUploader handles uploading of XML files to streams in an ESP server.  It implements
 * Bulk and Block mode publishing to the respective streams.
 * 
 */
public class XmlUploader extends Uploader {

    // Maps a stream name to the message writer used to upload data
    Map<String ,MessageWriter> m_writers = new HashMap<String, MessageWriter>();
    // Maps a stream name to the data types associated with the stream
    Map<String, DataType[]>    m_dataTypes = new HashMap<String ,Schema.DataType[]>();
    // Maps a stream name to its associated column names.
    Map<String, String[]>      m_columnNames = new HashMap<String, String[]>();

    /*
     * (non-Javadoc)
     * @see com.sybase.esp.util.upload.Uploader#doUpload(java.io.File)
     */
    @SuppressWarnings("resource")
    @Override
    public long doUpload(File file) throws UploadException,
    FileNotFoundException, IOException 
    {
        // One map is reused for every line; parseXmlString clears it before filling it, so values
        // never carry over from one line to the next.
        Map<String, String> row = new HashMap<String, String>();
        String streamName = null;
        Stream.Operation op = null;
        DataType[] dataTypes = null;
        String[] columnNames = null;
        MessageWriter writer = null;

        // The file is always decoded as UTF-8, whatever the platform default is; the finally block
        // below closes the reader.
        BufferedReader bReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), 
                        Charset.forName("UTF-8")));
        // Counters are reset so progress reports cover this file only; currentNotification counts
        // the byte notifications sent so far.
        m_currentUploadCount = 0;
        m_totalRows = 0;
        int currentNotification = 0;
        try {
            String lineText;
            while ((lineText = bReader.readLine()) != null)
            {
                // If we get an error processing here, just record it (and maybe put it out on stdout) and press on
                try
                {
                    // A malformed line throws ParseException, which the catch below records
                    // against row m_totalRows + 1 before reading the next line.
                    parseXmlString(lineText, row);
                    // Blank or whitespace-only lines leave the map empty and are skipped without
                    // being counted as rows.
                    if (row.size() == 0) {
                        continue;
                    }

                    // Get Stream name
                    if (null == m_streamName) {
                        // An explicit stream name overrides the per-row ESP_STREAM attribute.
                        streamName = row.get("ESP_STREAM");
                    } else {
                        streamName = m_streamName;
                    }

                    // Get opcode
                    if (null == m_operation) {
                        String opString = row.get("ESP_OPS");
                        if (null == opString) {
                            // A row without an ESP_OPS attribute is published as an upsert.
                            op = Stream.Operation.UPSERT;
                        } else {
                            // Only the first character of ESP_OPS is used, so ESP_OPS="ix" and
                            // ESP_OPS="i" resolve the same; an empty value makes charAt throw, and
                            // the catch records that as this row's error.
                            op = Stream.Operation.parseCharacter(opString.charAt(0));
                        }
                    } else {
                        op = m_operation;
                    }

                    // Get the writer, or get it setup
                    writer = m_writers.get(streamName);
                    // The writer and schema are looked up once per stream name, then reused from
                    // the maps until close clears them.
                    if (null == writer) {
                        Stream stream  = m_project.getStream(streamName);
                        writer         = m_publisher.getMessageWriter(stream);
                        m_writers.put(streamName, writer);
                        Schema s       = stream.getEffectiveSchema();            
                        dataTypes      = s.getColumnTypes();
                        m_dataTypes.put(streamName, dataTypes);
                        columnNames    = s.getColumnNames();
                        m_columnNames.put(streamName, columnNames);
                    }

                    // The types and names are re-read from the cache so they match this row's
                    // stream even when the writer was already cached and the setup block was
                    // skipped.
                    dataTypes   = m_dataTypes.get(streamName);
                    columnNames = m_columnNames.get(streamName);


                    // Write out the row 
                    RelativeRowWriter row_writer = writer.getRelativeRowWriter();
                    // Each row is framed by startRow and endRow, and the operation is set before
                    // any column value.
                    row_writer.startRow();
                    row_writer.setOperation(op);

                    // The schema drives this loop, not the attributes: one value is set per column
                    // in schema order. Attributes that match no column name are ignored, which
                    // includes ESP_STREAM and ESP_OPS unless a column has that name.
                    for (int i = 0; i < dataTypes.length; ++i) {
                        String val = row.get(columnNames[i]);

                        // Infer nulls based on whether or not its in the hashmap
                        if (null == val) {
                            // A column with no attribute becomes null; an attribute written as
                            // col="" gives an empty string, not null.
                            row_writer.setNull();
                        } else {

                            switch(dataTypes[i]) {
                            case BIGDATETIME:
                                row_writer.setBigDatetime(
                                        BigDatetime.valueOf(val, m_timeZone));
                                break;
                            case BINARY:
                                // Binary columns expect their bytes as hex text.
                                row_writer.setBinary(DataType.hexDecodeBinary(val));
                                break;
                            case BOOLEAN:
                                row_writer.setBoolean(DataType.parseBoolean(val));
                                break;
                            case DATE:
                                // DATE values go through the same m_dateFormatterToUse used for
                                // timestamps that have no fractional part.
                                row_writer.setDate(m_dateFormatterToUse.parse(val));
                                break;
                            case DOUBLE:
                                row_writer.setDouble(Double.parseDouble(val));
                                break;
                            case MONEY:
                                // Plain MONEY takes its precision from m_legacyPrecision, while
                                // MONEY01 to MONEY15 take it from the column type itself.
                                row_writer.setLegacyMoney(Money.valueOf(val, m_legacyPrecision));
                                break;
                            case MONEY01: case MONEY02: case MONEY03: case MONEY04: case MONEY05: case MONEY06:
                            case MONEY07: case MONEY08: case MONEY09: case MONEY10: case MONEY11: case MONEY12:
                            case MONEY13: case MONEY14: case MONEY15:
                                row_writer.setMoney(Money.valueOf(val, dataTypes[i].getPrecision()));
                                break;
                            case INTEGER:
                                row_writer.setInteger(Integer.parseInt(val));
                                break;
                            case INTERVAL:
                                row_writer.setInterval(Long.parseLong(val));
                                break;
                            case LONG:
                                row_writer.setLong(Long.parseLong(val));
                                break;
                            case FIXEDDECIMAL:
                                row_writer.setFixedDecimal(FixedDecimal.valueOf(val));
                                break;
                            case STRING:
                                row_writer.setString(val);
                                break;
                            case TIMESTAMP:
                                Date           fractionalTime = null;
                                int            indexOfPeriod  = val.indexOf(".");

                                // Note here that if the timestamp has a fractional
                                // time element and it has more than three digits in the
                                // decimal allowed value, then we truncate to 3.
                                if (-1 != indexOfPeriod) {
                                    // Example: "12:30:45.123456" has its period at 8 and 15 - 8 -
                                    // 1 = 6 digits after it, so it is cut to substring(0, 12),
                                    // which is "12:30:45.123".
                                    String tval = val;
                                    if (tval.length() - indexOfPeriod - 1 > 3) {
                                        val = tval.substring(0, indexOfPeriod + 4);
                                    } 
                                    fractionalTime = m_timestampFormatterToUse.parse(val);
                                } else {
                                    // A value with no period is parsed with the date formatter,
                                    // not the timestamp formatter.
                                    fractionalTime = m_dateFormatterToUse.parse(val);
                                }

                                row_writer.setTimestamp(fractionalTime);
                                break;
                            case TIME:
                                row_writer.setTime(TimeOfDay.valueOf(val));
                                break;
                            }                    
                        }
                    }
                    row_writer.endRow();
                    // The writer is published after every row, so rows leave one by one rather
                    // than being batched in this method.
                    m_publisher.publish(writer);

                    // The count only rises after publish returns, so a row that throws is not
                    // counted and is reported as m_totalRows + 1.
                    ++m_totalRows;
                    if (null != m_listener)
                    {
                        if (m_regType == Uploader.RegistrationType.COUNT_RECORDS)
                        {
                            // Example: with an interval of 1000, the listener hears at rows 1000,
                            // 2000 and so on.
                            if (((m_totalRows % m_notificationInterval) == 0))
                            {
                                m_listener.records(m_totalRows);
                            }
                        }
                        else
                        {
                            // The count adds the chars of the line as readLine returns them, so
                            // line terminators are left out and a multibyte UTF-8 character counts
                            // once.
                            m_currentUploadCount += lineText.length();
                            // With an interval of 1000, the first row fires because the threshold
                            // starts at 0; later notices fire once the count passes 1000, then
                            // 2000. At most one notice is sent per row.
                            if (m_currentUploadCount > m_notificationInterval*currentNotification)
                            {
                                ++currentNotification;
                                m_listener.bytes(m_currentUploadCount);
                            }
                        }
                    }
                    
                    
                }
                catch (Exception ex) {
                    // Not sure that there's anything to do here beyond notifying
                    processUploadError(m_listener, m_totalRows + 1, ex);
                }
            }
        }
        finally {
            if (null != bReader) {
                // Closing here releases the file even when an exception escapes the loop, for
                // example from processUploadError.
                bReader.close();
            }
        }

        // Commit runs once, after the whole file is read and the reader is closed.
        m_publisher.commit();
        
        // The result counts rows written without error, not lines read.
        return m_totalRows;
    }

    /**
     * Close this Uploader's publisher and clear the cached writers and data types.
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        // The publisher is null when no publisher was ever created.
        if (null != m_publisher) {
            m_publisher.close();
        }
        // Once cleared, the next upload rebuilds each writer and its schema entries. m_columnNames
        // keeps its entries, but each is overwritten whenever its stream's writer is set up again.
        m_dataTypes.clear();
        m_writers.clear();
        super.close();
    }
    
    /*
     * (non-Javadoc)
     * @see com.sybase.esp.util.upload.Uploader#doBlockUpload(java.io.File)
     */
    @Override
    public long doBlockUpload(File file) throws UploadException,
    FileNotFoundException, IOException
    {
        Map<String, String> row = new HashMap<String, String>();
        String streamName = null;
        Stream.Operation op = null;
        DataType[] dataTypes = null;
        String[] columnNames = null;
        MessageWriter writer = null;
        // inTrans records whether a block is open; a block is opened lazily by the first row after
        // a start or after a block ends.
        boolean inTrans = false;
        String lineText = null;

        m_currentUploadCount = 0;
        m_totalRows = 0;
        int currentNotification = 0;
        
        BufferedReader bReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), 
                        Charset.forName("UTF-8")));
        try {
            while ((lineText = bReader.readLine()) != null)
            {
                try
                {
                    parseXmlString(lineText, row);
                    if (row.size() == 0) {
                        continue;
                    }

                    // XML gives stream name
                    if (null == m_streamName) {
                        streamName = row.get("ESP_STREAM");
                    } else {
                        streamName = m_streamName;
                    }

                    // Get opcode
                    if (null == m_operation) {
                        String opString = row.get("ESP_OPS");
                        if (null == opString) {
                            op = Stream.Operation.UPSERT;
                        } else {
                            op = Stream.Operation.parseCharacter(opString.charAt(0));
                        }
                    } else {
                        op = m_operation;
                    }

                    // The lookup and caching follow doUpload, except that at most one stream is
                    // allowed.
                    writer = m_writers.get(streamName);
                    if (null == writer) {
                        // Once any writer is cached, a row for another stream throws here; the
                        // catch records it and skips the row. This also holds across calls until
                        // close clears m_writers.
                        if (m_writers.size() > 0) {
                            throw new ParseException("Multiple streams not supported in block publishing", 0);
                        }

                        Stream stream  = m_project.getStream(streamName);
                        writer         = m_publisher.getMessageWriter(stream);
                        m_writers.put(streamName, writer);
                        Schema s       = stream.getEffectiveSchema();            
                        dataTypes      = s.getColumnTypes();
                        m_dataTypes.put(streamName, dataTypes);
                        columnNames    = s.getColumnNames();
                        m_columnNames.put(streamName, columnNames);
                    }

                    dataTypes   = m_dataTypes.get(streamName);
                    columnNames = m_columnNames.get(streamName);

                    if (inTrans == false) {
                        // The block opens only when a row is about to be written, so a file of
                        // blank or bad lines opens no block at all.
                        writer.startTransaction(0);
                        inTrans = true; 
                    }

                    RelativeRowWriter row_writer = writer.getRelativeRowWriter();
                    row_writer.startRow();
                    row_writer.setOperation(op);

                    for (int i = 0; i < dataTypes.length; ++i) {
                        String val = row.get(columnNames[i]);

                        // Infer nulls based on whether or not its in the hashmap
                        if (null == val) {
                            row_writer.setNull();
                        } else {

                            switch(dataTypes[i]) {
                            case BIGDATETIME:
                                row_writer.setBigDatetime(BigDatetime.valueOf(val, m_timeZone));
                                break;
                            case BINARY:
                                row_writer.setBinary(DataType.hexDecodeBinary(val));
                                break;
                            case BOOLEAN:
                                row_writer.setBoolean(DataType.parseBoolean(val));
                                break;
                            case DATE:
                                row_writer.setDate(m_dateFormatterToUse.parse(val));
                                break;
                            case DOUBLE:
                                row_writer.setDouble(Double.parseDouble(val));
                                break;
                            case MONEY:
                                row_writer.setLegacyMoney(Money.valueOf(val, m_legacyPrecision));
                                break;
                            case MONEY01: case MONEY02: case MONEY03: case MONEY04: case MONEY05: case MONEY06:
                            case MONEY07: case MONEY08: case MONEY09: case MONEY10: case MONEY11: case MONEY12:
                            case MONEY13: case MONEY14: case MONEY15:
                                row_writer.setMoney(Money.valueOf(val, dataTypes[i].getPrecision()));
                                break;
                            case INTEGER:
                                row_writer.setInteger(Integer.parseInt(val));
                                break;
                            case INTERVAL:
                                row_writer.setInterval(Long.parseLong(val));
                                break;
                            case LONG:
                                row_writer.setLong(Long.parseLong(val));
                                break;
                            case FIXEDDECIMAL:
                                row_writer.setFixedDecimal(FixedDecimal.valueOf(val));
                                break;
                            case STRING:
                                row_writer.setString(val);
                                break;
                            // As in the plain upload, at most three fractional digits are kept.
                            case TIMESTAMP:
                                Date fractionalTime = null;
                                int  indexOfPeriod = val.indexOf(".");
                                if (-1 != indexOfPeriod) {
                                    if (val.length() - indexOfPeriod - 1 > 3) {
                                        val = val.substring(0, indexOfPeriod + 4);
                                    }
                                    fractionalTime = m_timestampFormatterToUse.parse(val);
                                } else {
                                    fractionalTime = m_dateFormatterToUse.parse(val);
                                }
                                row_writer.setTimestamp(fractionalTime);
                                break;
                            case TIME:
                                row_writer.setTime(TimeOfDay.valueOf(val));
                                break;
                            }                    
                        }
                    }
                    // Here the count rises before endRow, unlike doUpload, so a row whose endRow
                    // throws is still counted.
                    ++m_totalRows;
                    row_writer.endRow();

                    // Example: with m_blockSize 100, blocks end after rows 100 and 200, and any
                    // remainder is ended in the finally block.
                    if (inTrans && m_totalRows%m_blockSize == 0) {
                        writer.endBlock();
                        // Clearing the flag makes the next good row start a new transaction.
                        inTrans = false;
                    }
                    
                    if (null != m_listener)
                    {
                        if (m_regType == Uploader.RegistrationType.COUNT_RECORDS)
                        {
                            if (((m_totalRows % m_notificationInterval) == 0))
                            {
                                m_listener.records(m_totalRows);
                            }
                        }
                        else
                        {
                            m_currentUploadCount += lineText.length();
                            if (m_currentUploadCount > m_notificationInterval*currentNotification)
                            {
                                ++currentNotification;
                                m_listener.bytes(m_currentUploadCount);
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Not sure that there's anything to do here beyond notifying
                    processUploadError(m_listener, m_totalRows + 1, ex);
                }
            }
        }
        finally {
            try {
                // A partial last block, such as rows 201 to 250 with block size 100, is ended and
                // passed to publish here; block mode never caches more than one writer.
                if (inTrans) {
                    for (MessageWriter w : m_writers.values()) {
                        w.endBlock();
                        m_publisher.publish(w);
                    }
                }
                // Setting bReader to null after closing stops the inner finally from closing it
                // twice; that finally only closes the reader when endBlock or publish threw first.
                bReader.close();
                bReader = null;
            }
            finally {
                if (null != bReader) {
                    bReader.close();
                }
            }
        }

        // As in doUpload, commit runs once, after the last block and the reader are dealt with.
        m_publisher.commit();
        
        return m_totalRows;
    }

    @Override
    public long profile(File path) throws IOException {
        // Profiling is not offered for this format, so any call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getProcessRecords() {
        // Returns the row count last set by the upload methods, which reset it to zero at the
        // start of each file.
        return m_totalRows;
    }

    /**
     * States of the row parser.
     */
    private enum ParseState {
        /**
         * Each state names what the parser waits for at the next character; the LOOKING_FOR states
         * skip every character except the one they wait for.
         */
        LINE_START, LOOKING_FOR_STREAM_NAME, STREAM_NAME, LOOKING_FOR_FIELD_NAME, FIELD_NAME, 
        LOOKING_FOR_EQUALS, LOOKING_FOR_FIELD_VALUE, FIELD_VALUE, LOOKING_FOR_LINE_END, LINE_END
    }

    /**
     * The actual XML parsing... a state machine implemented simply.
     * 
     * At the end the parser must be in a state where the row is complete,
     * otherwise a ParseException is thrown.
     * 
     * @param input
     * @param fields
     * @throws ParseException
     */
    static void parseXmlString(String input, Map<String, String> fields) throws ParseException {
        // Tokens are tracked as a start index and a length in this char array, and a String is
        // built only when a token ends.
        char[] content = input.toCharArray();
        int startIndex = 0;
        int tokenLength = 0;
        int index = 0;
        ParseState state = ParseState.LINE_START;
        // stateFinished tells whether the line may end here. It is true at LINE_START, after the
        // stream name and after the closing '>'. Entering the tag, scanning for field names and
        // waiting for '>' set it to false.
        boolean  stateFinished = true;
        String lastFieldName = null;

        // Clearing first means an empty or whitespace-only line returns with an empty map and no
        // exception, since LINE_START keeps stateFinished true.
        fields.clear();

        /*
         * The method of parsing is to store start index and current length
         * of the token once it is determined to start. Then, if it ends
         * OK we construct a string and push out to the map.
         */
        while (index < content.length) {
            switch(state) {
            case LINE_START:
                stateFinished = true;
                // Skip forward
                if (Character.isWhitespace(content[index])) {
                    // Leading whitespace before '<' is skipped.
                    break;
                }

                // Any other first non-space character rejects the line, with its index as the
                // error offset.
                if (content[index] != '<') {
                    throw new ParseException("Invalid row format", index);
                } else {
                    state = ParseState.LOOKING_FOR_STREAM_NAME;
                    stateFinished = false;
                }
                break;

            case LOOKING_FOR_STREAM_NAME:
                if (Character.isWhitespace(content[index])) {
                    break;
                }
                // Whitespace is allowed between '<' and the name, but the name must begin with a
                // Java identifier start character.
                if (Character.isJavaIdentifierStart(content[index])) {
                    state = ParseState.STREAM_NAME;
                    startIndex = index;
                    tokenLength = 0;
                } else {
                    throw new ParseException("Invalid identifier", index);
                }
                break;

            case STREAM_NAME:
                // The first character was taken in LOOKING_FOR_STREAM_NAME, so the count stops
                // short of the whitespace that ends the name. For "<Trades a=..." the name starts
                // at 1 and the space is at 7, giving tokenLength 6, so the stored name is "Trades".
                ++tokenLength;
                // Only whitespace ends the stream name, so in "<Trades/>" the '/' and '>' become
                // part of the name. That line then ends with stateFinished false and throws.
                if (Character.isWhitespace(content[index])) {
                    fields.put("ESP_STREAM", new String(content, startIndex, tokenLength));
                    state = ParseState.LOOKING_FOR_FIELD_NAME;
                    stateFinished = true;
                }
                break;

            case LOOKING_FOR_FIELD_NAME:
                stateFinished = false;
                // Characters that are neither an identifier start nor '/' are skipped here. A bare
                // '>' is skipped too, so "<T a="1">" ends unfinished and throws; only the "/>"
                // ending is accepted.
                if (Character.isJavaIdentifierStart(content[index])) {
                    state = ParseState.FIELD_NAME;
                    startIndex = index;
                    tokenLength = 0 ;
                } else if (content[index] == '/') {
                    // After '/', everything up to '>' is ignored.
                    state = XmlUploader.ParseState.LOOKING_FOR_LINE_END;
                }
                break;

            case FIELD_NAME:
                // As with the stream name, the ending '=' or whitespace is not part of the name.
                // For "price=" starting at 10, tokenLength reaches 5 at the '=', so the name is "price".
                ++tokenLength;
                // Only the first character of a field name is checked; the name ends at '=' or at
                // whitespace.
                if (content[index] == '=') {
                    lastFieldName = new String(content, startIndex, tokenLength);
                    state = ParseState.LOOKING_FOR_FIELD_VALUE;
                } else if (Character.isWhitespace(content[index])) {
                    lastFieldName = new String(content, startIndex, tokenLength);
                    state = ParseState.LOOKING_FOR_EQUALS;
                }
                break;

            // Characters other than '=' are skipped while waiting for the equals sign.
            case LOOKING_FOR_EQUALS:
                if (content[index] == '=') {
                    state = ParseState.LOOKING_FOR_FIELD_VALUE;
                }
                break;

            case LOOKING_FOR_FIELD_VALUE:
                // Only a double quote opens a value, and anything before it is skipped, so
                // single-quoted values are not recognised.
                if (content[index] == '"') {
                    state = ParseState.FIELD_VALUE;
                    startIndex = index;
                    tokenLength = 0;
                }
                break;

            case FIELD_VALUE:
                // There is no escape handling, so a value ends at the next '"'. Entities such as
                // &quot; are kept as written.
                ++tokenLength;
                if (content[index] == '"') {
                    // exclude the quotes.
                    ++startIndex ; 
                    tokenLength -= 1;
                    // A repeated attribute overwrites the earlier one, and an attribute named
                    // ESP_STREAM overwrites the name taken from the tag.
                    fields.put(lastFieldName, new String(content, startIndex, tokenLength));
                    state = ParseState.LOOKING_FOR_FIELD_NAME;
                }
                break;

            case LOOKING_FOR_LINE_END:
                stateFinished = false;
                if (content[index] == '>') {
                    state = ParseState.LINE_END;
                    stateFinished = true;
                }
                break;

            case LINE_END:
                // Only whitespace may follow '>', so each line holds exactly one element.
                if (!Character.isWhitespace(content[index])) {
                    throw new ParseException("Invalid row format", index);
                }
                break;

            }
            ++index;
        }

        // Need to be sure we are ready to exit the state machine
        if (!stateFinished) {
            throw new ParseException("Parsing data file", index);
        }
    }

    @Override
    protected void doCreatePublisher() throws IOException, LoginException
    {
        PublisherOptions options = null;
        // A block size below 1 means row-by-row publishing, which only needs asynchronous
        // publishing.
        if (m_blockSize < 1) {
            options = new PublisherOptions.Builder().
                    setAsyncPublishing(true).
                    create();
        } else {
            // The buffer is the larger of 1024 and four times the block size: 100 gives 1024, and
            // 1000 gives 4000.
            int bufferSize = ((1024) > (m_blockSize*4)) ? (1024) : (m_blockSize*4);
            // Block sizes of 1 or more also get the EXPLICIT blocking mode alongside the larger
            // buffer.
            options = new PublisherOptions.Builder().
                    setBufferSize(bufferSize).
                    setBlockingMode(BlockingMode.EXPLICIT).
                    setAsyncPublishing(true).
                    create();
        }
        // The publisher is connected as soon as it is created; both upload methods take their
        // writers from it.
        m_publisher = m_project.createPublisher(options);
        m_publisher.connect();        
    }
}
