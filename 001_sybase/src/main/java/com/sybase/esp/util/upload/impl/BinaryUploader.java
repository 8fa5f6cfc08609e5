package com.sybase.esp.util.upload.impl;

import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RawMessageWriter;
import com.sybase.esp.sdk.impl.DataBufferHelperV2;
import com.sybase.esp.sdk.impl.StreamFlags;
import com.sybase.esp.util.upload.Uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.security.auth.login.LoginException;

/**
 * Concrete subclass of Uploader for binary data formatted files. This is
 * implemented as a native ByteBuffer-based row format.
 * 
 * 
 */
public class BinaryUploader extends Uploader {
    RawMessageWriter _w;

    /**
     * Starting capacity for each record buffer; larger records grow it.
     */
    private final static int INITIAL_BUFFER_SIZE = 512;

    /**
     * Rejects a length shorter than the length word itself, or one whose rest (the length word is
     * already read) is longer than the bytes left after the current position, so a corrupt length
     * prefix fails fast instead of allocating a huge buffer or reading past the end.
     */
    private static int checkRecordLength(int recordLength, FileChannel channel)
            throws IOException {
        if (recordLength < 4
                || recordLength - 4 > channel.size() - channel.position()) {
            throw new IOException("Invalid record length: " + recordLength);
        }
        return recordLength;
    }

    public BinaryUploader() {
    }

    /**
     * @see Uploader#doUpload(File)
     */
    public long doUpload(File file) throws FileNotFoundException, IOException {
        
        // The stream id is packed into 4 bytes, most significant first. For example, id 258
        // becomes 0,0,1,2. It is written into every record only when a stream name is set.
        byte[] handle = null;
        
        if(m_streamName != null) {
            int h = m_project.getStream(m_streamName).getStreamId();
            
            handle = new byte[] {
                    (byte)(h >>> 24),
                    (byte)(h >>> 16),
                    (byte)(h >>> 8),
                    (byte)(h)};
        }
        
        // open the file for reading
        FileInputStream fis = new FileInputStream(file);
        FileChannel inChannel = fis.getChannel();

        try {
            // Get the RawMessageWriter to write our messages to
            _w = m_publisher.getRawMessageWriter();

            // Need to read in an int from the file to find out how long the
            // first record is
            int bufferSize = INITIAL_BUFFER_SIZE;
            ByteBuffer dst = ByteBuffer.allocate(bufferSize);
            int bytesRead;

            // Each record starts with a 4-byte big-endian length. The read loop is needed because
            // a single channel read can return fewer bytes than asked.
            dst.limit(4);
            do {
                bytesRead = inChannel.read(dst);
            } while (bytesRead != -1 && dst.hasRemaining());
            if (bytesRead == -1) {
                throw new IOException("Unexpected end of file");
            }

            int recordLength = dst.getInt(0);
            // A leading length of -1 is skipped, and the next 4 bytes are read as the first real
            // length.
            if (recordLength == -1) {
                dst.clear();
                dst.limit(4);
                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    throw new IOException("Unexpected end of file");
                }

                recordLength = dst.getInt(0);
            }

            m_totalRows = 0;
            m_currentUploadCount = 0;
            int currentNotify = 0;
            do {
                // No need to clear, limit, etc here. These are handled here or
                // below.

                recordLength = checkRecordLength(recordLength, inChannel);
                // limit() throws when the length exceeds capacity. In that case capacity is grown
                // to twice the record length, or to exactly the length when doubling would
                // overflow an int. Example: a 600-byte record gives a 1200-byte buffer.
                try {
                    // Reusing dst, could be trouble, but is more efficient
                    dst.limit(recordLength);
                } catch (IllegalArgumentException e) {
                    if (dst.capacity() >= recordLength) {
                        throw e;
                    } else {
                        // Buffer is too small. Resize.
                        bufferSize = recordLength > Integer.MAX_VALUE / 2 ? recordLength
                                : 2 * recordLength;
                        dst = ByteBuffer.allocate(bufferSize);
                        dst.limit(recordLength);
                        // the length word already read belongs to the record
                        dst.putInt(recordLength);
                    }
                }

                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    throw new IOException("Unexpected end of file");
                }
                dst.flip();

                // Every record is flagged NOACK before it is handed to the writer.
                DataBufferHelperV2.addFlag( dst, StreamFlags.NOACK.flag());
                
                if( handle != null ) {
                    DataBufferHelperV2.setHandle( dst, handle );
                }
                
                // Copy the buffer we have just created into the message
                _w.setBuffer(dst);

                // Publish the new message and move on to the next record
                m_publisher.publish(_w);
                // In COUNT_RECORDS mode a notification fires at each exact multiple of the
                // interval. With an interval of 100, it fires at rows 100, 200 and so on.
                m_totalRows++;
                if (null != m_listener) {
                    if (m_regType == RegistrationType.COUNT_RECORDS) {
                        if (m_totalRows % m_notificationInterval == 0) {
                            m_listener.records(m_totalRows);
                        }
                    } else // RegistrationType.COUNT_BYTES
                    {
                        // In byte mode only the payload lengths are added, not the 4-byte
                        // prefixes. A notification fires when the total passes interval × count.
                        // With an interval of 1000, it fires after the first record and then after
                        // passing 1000, 2000 and so on.
                        m_currentUploadCount += recordLength;
                        if (m_currentUploadCount > (m_notificationInterval * currentNotify)) {
                            ++currentNotify;
                            m_listener.bytes(m_currentUploadCount);
                        }
                    }
                }

                // Create a new buffer to read our next record into
                dst = ByteBuffer.allocate(bufferSize);
                // .clear() makes the ByteBuffer available to be written to and
                // resets limits, etc.
                dst.clear();

                dst.limit(4);

                // Read the length of the next record
                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                // Running out of data while reading a length is the normal end of the file.
                // Running out while reading a record body is an error.
                if (bytesRead == -1) {
                    // There is nothing left, quit.
                    break;
                }
                recordLength = dst.getInt(0);
            } while (true);
        } finally {
            inChannel.close();
        }
        // Runs only after the whole file was read without an exception.
        m_publisher.commit();
        return m_totalRows;
    }

    public long doBlockUpload(File file) throws FileNotFoundException,
            IOException {
        
        byte[] handle = null;
        
        if(m_streamName != null) {
            int h = m_project.getStream(m_streamName).getStreamId();
            
            handle = new byte[] {
                    (byte)(h >>> 24),
                    (byte)(h >>> 16),
                    (byte)(h >>> 8),
                    (byte)(h)};
        }
        
        // open the file for reading
        FileInputStream fis = new FileInputStream(file);
        FileChannel inChannel = fis.getChannel();

        try {
            // Get the RawMessageWriter to write our messages to
            _w = m_publisher.getRawMessageWriter();

            // Need to read in an int from the file to find out how long the
            // first record is
            int bufferSize = INITIAL_BUFFER_SIZE;
            ByteBuffer dst = ByteBuffer.allocate(bufferSize);
            int bytesRead;

            dst.limit(4);
            do {
                bytesRead = inChannel.read(dst);
            } while (bytesRead != -1 && dst.hasRemaining());
            if (bytesRead == -1) {
                throw new IOException("Unexpected end of file");
            }

            int recordLength = dst.getInt(0);
            if (recordLength == -1) {
                dst.clear();
                dst.limit(4);
                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    throw new IOException("Unexpected end of file");
                }

                recordLength = dst.getInt(0);
            }

            m_totalRows = 0;
            m_currentUploadCount = 0;
            int currentNotify = 0;

            boolean inBlock = false;
            do {
                // No need to clear, limit, etc here. These are handled here or
                // below.

                recordLength = checkRecordLength(recordLength, inChannel);
                // A transaction opens at the first record of each block. It closes after every
                // m_blockSize records, counted by the total row count. With a block size of 3,
                // blocks end at rows 3, 6 and 9.
                if (!inBlock) {
                    _w.startTransaction();
                    inBlock = true;
                }
                try {
                    // Reusing dst, could be trouble, but is more efficient
                    dst.limit(recordLength);
                } catch (IllegalArgumentException e) {
                    if (dst.capacity() >= recordLength) {
                        throw e;
                    } else {
                        // Buffer is too small. Resize.
                        bufferSize = recordLength > Integer.MAX_VALUE / 2 ? recordLength
                                : 2 * recordLength;
                        dst = ByteBuffer.allocate(bufferSize);
                        dst.limit(recordLength);
                        // the length word already read belongs to the record
                        dst.putInt(recordLength);
                    }
                }

                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    throw new IOException("Unexpected end of file");
                }
                dst.flip();
                DataBufferHelperV2.addFlag( dst, StreamFlags.NOACK.flag());
                
                if( handle != null ) {
                    DataBufferHelperV2.setHandle( dst, handle );
                }
                // Copy the buffer we have just created into the message
                _w.setBuffer(dst);

                // In block mode the records are not published one by one; they build up in the
                // writer and are published once, at end of file.
                m_totalRows++;
                if (inBlock) {
                    if (m_totalRows % m_blockSize == 0) {
                        _w.endBlock();
                        inBlock = false;
                    }
                }
                if (null != m_listener) {
                    if (m_regType == RegistrationType.COUNT_RECORDS) {
                        if (m_totalRows % m_notificationInterval == 0) {
                            m_listener.records(m_totalRows);
                        }
                    } else // RegistrationType.COUNT_BYTES
                    {
                        m_currentUploadCount += recordLength;
                        if (m_currentUploadCount > (m_notificationInterval * currentNotify)) {
                            ++currentNotify;
                            m_listener.bytes(m_currentUploadCount);
                        }
                    }
                }

                // Create a new buffer to read our next record into
                dst = ByteBuffer.allocate(bufferSize);
                // .clear() makes the ByteBuffer available to be written to and
                // resets limits, etc.
                dst.clear();

                dst.limit(4);

                // Read the length of the next record
                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    // There is nothing left
                    if (inBlock) {
                        // A last partial block is ended before the single publish.
                        _w.endBlock();
                    }
                    m_publisher.publish(_w);
                    break;
                }
                recordLength = dst.getInt(0);
            } while (true);
        } finally {
            inChannel.close();
        }
        m_publisher.commit();
        return m_totalRows;
    }

    /**
     * Counts the records by walking the length prefixes without publishing anything. It fails with
     * an exception on any truncated record.
     */
    @Override
    public long profile(File file) throws IOException {
        // open the file for reading
        FileInputStream fis = new FileInputStream(file);
        FileChannel inChannel = fis.getChannel();

        try {

            // Need to read in an int from the file to find out how long the
            // first record is
            int bufferSize = INITIAL_BUFFER_SIZE;
            ByteBuffer dst = ByteBuffer.allocate(bufferSize);
            int bytesRead;

            dst.limit(4);
            do {
                bytesRead = inChannel.read(dst);
            } while (bytesRead != -1 && dst.hasRemaining());
            if (bytesRead == -1) {
                throw new IOException("Unexpected end of file");
            }

            int recordLength = dst.getInt(0);
            if (recordLength == -1) {
                dst.clear();
                dst.limit(4);
                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    throw new IOException("Unexpected end of file");
                }

                recordLength = dst.getInt(0);
            }

            m_totalRows = 0;
            do {
                // No need to clear, limit, etc here. These are handled here or
                // below.

                recordLength = checkRecordLength(recordLength, inChannel);
                try {
                    // Reusing dst, could be trouble, but is more efficient
                    dst.limit(recordLength);
                } catch (IllegalArgumentException e) {
                    if (dst.capacity() >= recordLength) {
                        throw e;
                    } else {
                        // Buffer is too small. Resize.
                        bufferSize = recordLength > Integer.MAX_VALUE / 2 ? recordLength
                                : 2 * recordLength;
                        dst = ByteBuffer.allocate(bufferSize);
                        dst.limit(recordLength);
                        // the length word already read belongs to the record
                        dst.putInt(recordLength);
                    }
                }

                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    throw new IOException("Unexpected end of file");
                }
                dst.flip();

                m_totalRows++;
                // Create a new buffer to read our next record into
                dst = ByteBuffer.allocate(bufferSize);
                // .clear() makes the ByteBuffer available to be written to and
                // resets limits, etc.
                dst.clear();

                dst.limit(4);

                // Read the length of the next record
                do {
                    bytesRead = inChannel.read(dst);
                } while (bytesRead != -1 && dst.hasRemaining());
                if (bytesRead == -1) {
                    // There is nothing left
                    break;
                }
                recordLength = dst.getInt(0);
            } while (true);
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
        }
        return m_totalRows;
    }

    @Override
    public long getProcessRecords() {
        return m_totalRows;
    }

    public long getProcessedBytes() {
        return m_currentUploadCount;
    }

    /**
     * The publisher is closed here, and super.close() closes it again.
     */
    public void close() throws IOException {
        if (null != m_publisher) {
            m_publisher.close();
        }

        super.close();
    }

    @Override
    protected void doCreatePublisher() throws IOException, LoginException {
        PublisherOptions options;
        
        // With no block size, the publisher is async with default options. Otherwise it uses
        // explicit blocking and a buffer of four times the block size, with a minimum of 1024. For
        // example, a block size of 500 gives 2000.
        if (m_blockSize < 1) {
            options = new PublisherOptions.Builder().setAsyncPublishing(true)
                    .create();
        } else {
            int bufferSize = 1024 > m_blockSize * 4 ? 1024
                    : m_blockSize * 4;
            options = new PublisherOptions.Builder().setBufferSize(bufferSize)
                    .setBlockingMode(PublisherOptions.BlockingMode.EXPLICIT).setAsyncPublishing(
                            true).create();
        }

        m_publisher = m_project.createPublisher(options);
        m_publisher.connect();
    }
}
