package com.sybase.esp.util.upload;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.LossOfPrecisionException;
import com.sybase.esp.sdk.exception.RangeOverflowException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.sdk.impl.ProjectImpl;
import com.sybase.esp.util.upload.impl.BinaryUploader;
import com.sybase.esp.util.upload.impl.DelimitedUploader;
import com.sybase.esp.util.upload.impl.XmlUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.login.LoginException;

/**
 * Abstract class defining input upload formats. Applications within ESP can
 * choose one of the concrete implementations to provide upload for their
 * application data.
 * <p/>
 */
public abstract class Uploader {
    protected File m_file;
    protected Project m_project;
    protected Publisher m_publisher;
    protected String m_streamName;
    protected char m_delim;
    protected Stream.Operation m_operation;
    protected DateFormat m_dateFormatterToUse;
    protected DateFormat m_timestampFormatterToUse;
    protected TimeZone m_timeZone;
    private String m_dateFormatString;
    private String m_timestampFormatString;
    protected int m_blockSize;
    protected ProgressListener m_listener;
    protected RegistrationType m_regType;
    protected long m_currentUploadCount;
    protected long m_totalRows;
    protected Timer m_timer;
    protected int m_interval;
    protected long m_notificationInterval;
    protected int m_legacyPrecision;


    public String m_benchHost = null;

    public int m_benchPort = 22222;

    boolean m_startCalled = false;

    /**
     * Chooses which ProgressListener callback the binary uploader drives: records() with a running
     * row count, or bytes() with a running byte total.
     */
    public static enum RegistrationType {
        COUNT_RECORDS, COUNT_BYTES
    }

    /**
     * Static factory method for a binary format uploader. 
     *
     * @return newly-created Binary Uploader
     */
    public static Uploader createBinaryUploader() {
        return new BinaryUploader();
    }

    /**
     * Static factory method for a delimited format uploader.
     *
     * @param trimWhiteSpace
     *            flag whether to remove leading and trailing whitespace from
     *            field data
     * @return newly-created Delimited Uploader
     */
    public static Uploader createDelimitedUploader(boolean trimWhiteSpace) {
        return new DelimitedUploader(null, ',', trimWhiteSpace);
    }

    /**
     * Static factory method for an xml format uploader.
     *
     * @return newly-created XML Uploader instance
     */
    public static Uploader createXmlUploader() {
        return new XmlUploader();
    }

    /**
     * Connect this uploader to the specified project. The method requires a
     * Credentials value argument. This should be a Credentials object
     * containing the username and password of a user of the ESP instance who
     * has permission to publish to the named streams and which match the format
     * of the data file.
     *
     * @see com.sybase.esp.sdk.Credentials
     * @param uri
     *            the Uri of the project
     * @param credentials
     *            a Credentials object containing authenticate credentials
     * @param blockSize
     *            the size to use to block records
     * @exception EntityNotFoundException
     *                throws an exception when project information could not be
     *                found on the server.
     * @exception IOException
     *                an I/O exception has occurred.
     * @exception LoginException
     *                user is not authorized to login on the server.
     * @exception ServerErrorException
     *                an internal server error occurred.
     */
    public void connect(String uri, Credentials credentials, int blockSize)
            throws EntityNotFoundException, IOException, LoginException, 
            ServerErrorException {
        // The SDK is started before any project lookup, and m_startCalled is set at once so
        // close() knows to stop it even if a later step throws.
        SDK.getInstance().start();
        m_startCalled = true;
        Uri prjUri = new Uri.Builder(uri).create();
        m_blockSize = blockSize;
        m_project = SDK.getInstance().getProject(prjUri, credentials);
        
        // The harness details are passed only when m_benchHost is set, and this relies on the
        // project being a ProjectImpl; any other type throws ClassCastException.
        if( m_benchHost != null )
        {
        	((ProjectImpl)m_project).setHarnessDetails(m_benchHost, m_benchPort);
        }
        
        // Waits up to 60000 milliseconds for the project connection.
        m_project.connect(60000);
        
        // The legacy money precision is read from the current deployment once per connect and kept
        // for parsing later uploads.
        m_legacyPrecision = m_project.getCurrentDeployment()
                .getLegacyMoneyPrecision();
        // Runs last, because subclasses build the publisher from m_project and m_blockSize, which
        // must already be set.
        doCreatePublisher();
    }

    /**
     * Connect this uploader to the named host and port. The method requires a
     * Credentials value argument. This should be a Credentials object
     * containing the username and password of a user of the ESP instance who
     * has permission to publish to the named streams and which match the format
     * of the data file.
     *
     * @see com.sybase.esp.sdk.Credentials
     * @param hostName
     *            the IP address of the host or a host name
     * @param port
     *            the port used to connect
     * @param credentials
     *            a Credentials object containing authenticate credentials
     * @param blockSize
     *            the size to use to block records
     * @exception IOException
     *                an I/O exception has occurred.
     * @exception LoginException
     *                user is not authorized to login on the server.
     * @exception EntityNotFoundException
     *                project information could not be found on the server.
     * @exception ServerErrorException
     *                an internal server error occurred.
     */
    public void connect(String hostName, int port, Credentials credentials,
            int blockSize) throws IOException, LoginException,
            EntityNotFoundException, ServerErrorException {
        SDK.getInstance().start();
        m_startCalled = true;
        m_project = SDK.getInstance()
                .getProject(hostName, port, credentials);
        
        if( m_benchHost != null )
        {
        	((ProjectImpl)m_project).setHarnessDetails(m_benchHost, m_benchPort);
        }
        
        m_project.connect(60000);
        // Here the block size is set after the project connects; it must still be set before
        // doCreatePublisher, which reads it.
        m_blockSize = blockSize;
        m_legacyPrecision = m_project.getCurrentDeployment()
                .getLegacyMoneyPrecision();
        doCreatePublisher();
    }

    protected abstract void doCreatePublisher() throws IOException,
            LoginException;

    /**
     * Commit any pending window(s) and close the current connection to server
     * 
     * @throws IOException
     * 
     */
    public void close() throws IOException {
        try {
            if (null != m_publisher) {
                m_publisher.close();
            }
            if (null != m_project) {
                m_project.close();
            }
            m_streamName = null;
            if (null != m_timer) {
                m_timer.cancel();
            }
        } finally {
            if (m_startCalled) {
                SDK.getInstance().stop();
            }
            m_startCalled = false;
        }
    }

    /**
     * Closes the publisher without waiting. Unlike close(), this always stops the SDK, even if
     * connect was never called.
     */
    public void closeNow() {
        try {
            if (null != m_publisher) {
                m_publisher.closeNow();
            }
            if (null != m_project) {
                m_project.close();
            }
            m_streamName = null;
            if (null != m_timer) {
                m_timer.cancel();
            }
        } catch (IOException ex) {
            ; /* ignore */
        } finally {
            SDK.getInstance().stop();
        }
    }

    /**
     * Method to set the delimiter of the data file
     * 
     * @param delim
     *            the character delimiter. The default is ','
     */
    public void setDelimiter(char delim) {
        m_delim = delim;
    }

    /**
     * Method to set the name of the stream to upload to
     * 
     * @param name
     *            the stream name
     */
    public void setStream(String name) {
        m_streamName = name;
    }

    /**
     * Method to set the operation type to be published on the stream
     * 
     * @param op
     *            one of Operation.INSERT, DELETE, UPDATE, or UPSERT
     */
    public void setOperation(Stream.Operation op) {
        m_operation = op;
    }

    /**
     * Method to set the explicit date format to use when parsing input data
     * This is only used for a Date field type in the the stream schema, and the
     * input record field type is a "String". If not set, a default format is
     * used.
     * 
     * @param format
     *            the format to use when parsing.
     */
    public void setDateFormat(String format) {
        m_dateFormatString = format;
    }

    /**
     * Method to set the explicit date format to use when parsing input data
     * This is only used for a Timestamp field type in the the stream schema,
     * and the input record field type is a "String". If not set, a default
     * format is used.
     * 
     * @param format
     *            the format to use when parsing.
     */
    public void setTimestampFormat(String format) {
        m_timestampFormatString = format;
    }

    /**
     * Method to set the explicit timezone to use when parsing input data
     * 
     * Only used for Date or Timestamp fields in the stream schema and the input
     * data is provided as "String".
     * 
     * @param zone
     *            the TimeZone to use when parsing timestamp data and when
     *            converting after parse.
     */
    public void setTimeZone(TimeZone zone) {
        m_timeZone = zone;
    }

    public int getBlockSize() {
        return m_blockSize;
    }

    /**
     * Upload data to the ESP Server.
     * 
     * @param file
     *            the data file to publish. Based on the format, an appropriate
     *            uploader should be used.
     * 
     * @return total rows processed
     * 
     * @exception UploadException
     *                exception thrown while uploading data to ESP
     * @exception FileNotFoundException
     *                exception thrown while reading the file
     * @exception IOException
     *                I/O exception has occurred
     * @exception ParseException
     *                field value parsing error occurred
     */
    public long upload(File file) throws UploadException,
            FileNotFoundException, IOException, ParseException {
        // The formatters are rebuilt on every upload, so a format or time zone set between uploads
        // applies to the next one. The default date pattern has second precision, and the default
        // timestamp pattern has milliseconds.
        if (null != m_dateFormatString) {
            m_dateFormatterToUse = new SimpleDateFormat(m_dateFormatString);
        } else {
            m_dateFormatterToUse = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss");
        }

        if (null != m_timestampFormatString) {
            m_timestampFormatterToUse = new SimpleDateFormat(
                    m_timestampFormatString);
        } else {
            m_timestampFormatterToUse = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        // With no time zone set, the formatters keep the JVM default zone.
        if (null != m_timeZone) {
            m_dateFormatterToUse.setTimeZone(m_timeZone);
            m_timestampFormatterToUse.setTimeZone(m_timeZone);
        }

        // A positive block size set at connect selects block upload; zero or a negative value
        // selects per-record upload.
        if (m_blockSize > 0) {
            return doBlockUpload(file);
        } else {
            return doUpload(file);
        }
    }

    /**
     * Upload data to the ESP engine.
     * 
     * @param file
     *            the data file to publish.
     * 
     * @return total rows processed
     * 
     * @exception UploadException
     *                an uploading error has occurred.
     * @exception FileNotFoundException
     *                reading the file error
     * @exception IOException
     *                an I/O exception has occurred
     */
    protected abstract long doUpload(File file) throws UploadException,
            FileNotFoundException, IOException;

    /**
     * Upload data blocks to the ESP engine
     * 
     * @param file
     *            the data file to publish.
     * 
     * @return total rows processed
     * 
     * @exception UploadException
     *                an uploading error has occurred.
     * @exception FileNotFoundException
     *                reading the file error
     * @exception IOException
     *                an I/O exception has occurred
     */
    protected abstract long doBlockUpload(File file) throws UploadException,
            FileNotFoundException, IOException;

    /**
     * Compute the file statistics
     * 
     * @param file
     *            the data file to compute statistics on
     * 
     * @return total rows processed
     * 
     * @exception IOException
     *                an I/O exception has occurred
     */
    public abstract long profile(File file) throws IOException;

    /**
     * The interval is the number of records or bytes between notifications, depending on the type,
     * and must be positive. The binary uploader uses it as a modulus and a multiplier, so a zero
     * would fail there.
     */
    public void registerListener(ProgressListener listener,
            RegistrationType type, long notificationInterval) {
        if (notificationInterval <= 0) {
            throw new IllegalArgumentException("record count <= 0");
        }
        m_notificationInterval = notificationInterval;
        m_listener = listener;
        m_regType = type;
    }

    /**
     * Reports m_currentUploadCount through records() when it runs; it assumes a listener is
     * registered.
     */
    protected class TimerWork extends TimerTask {

        private Uploader m_uploader;

        public TimerWork(Uploader uploader) {
            m_uploader = uploader;
        }

        public void run() {
            m_uploader.m_listener.records(m_uploader.m_currentUploadCount);
        }
    }

    /**
     * 
     * @return Total number of records uploaded at the point in time the call is
     *         made.
     */
    public abstract long getProcessRecords();

    protected Uploader() {
        m_file = null;
        m_project = null;
        m_streamName = null;
        m_operation = null;
        m_delim = ',';
        m_dateFormatterToUse = null;
        m_timestampFormatterToUse = null;
        m_blockSize = 0;
        m_listener = null;
        m_notificationInterval = 0;
        m_regType = Uploader.RegistrationType.COUNT_RECORDS;
        m_timeZone = null;
        m_dateFormatString = null;
        m_timestampFormatString = null;
    }

    /**
     * Turns a data error into an UploadException tagged with its row. Parse and format errors go
     * to the listener if one is set, otherwise they are thrown. Any other exception is treated as
     * a read failure and is always thrown.
     */
    protected void processUploadError(ProgressListener listener, long row,
            Exception ex) throws UploadException {
        //
        // Map exception to UploadException from internal
        // IllegalArgumentException is client-side uncaught
        // exception from bad data
        //
        UploadException retExc = null;
        // RangeOverflowException and LossOfPrecisionException are tested before
        // IllegalArgumentException so that money errors keep their own message.
        if (ex instanceof RangeOverflowException) {
            retExc = new UploadException("Parsing money data", row, ex);
        } else if (ex instanceof LossOfPrecisionException) {
            retExc = new UploadException("Parsing money data", row, ex);
        } else if (ex instanceof NumberFormatException) {
            retExc = new UploadException("Parsing numeric data", row, ex);
        } else if (ex instanceof ParseException) {
            retExc = new UploadException("Parsing row", row, ex);
        } else if (ex instanceof IllegalArgumentException) {
            retExc = new UploadException("Parsing row", row, ex);
        } else if (ex instanceof NoSuchElementException) {
            retExc = new UploadException(
                    "Parsing row (illegal stream?)", row, ex);
        } else {
            //
            // hard I/O error, abort
            //
            throw new UploadException("Reading data file", row, ex);
        }
        
        //
        // If listener process else throw
        //
        if (null == listener) {
        	throw retExc;
        } 
        
        // When the listener handles the error, upload continues and the failed row is still
        // counted in m_totalRows.
        listener.error(row, retExc);
    	m_totalRows++;
    }
}
