/*
 * Writes a binary recording file: a header with the recorder version, the byte order and each
 * recorded stream's schema, followed by one record for each batch of subscribed rows. A caller
 * opens the file, writes the header once, hands raw row buffers to writeBinaryRecord, and then
 * closes it. The methods that write are synchronized because the small reusable byte buffers below
 * are shared scratch space. Every multi-byte number is written in the byte order given at
 * construction, and failures come back as negative return codes rather than exceptions.
 */
package com.sybase.esp.util.recorder.impl;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.Schema;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Collection;

public class RecorderFileImpl
{
	private String	name					= null;
	private FileOutputStream	recfptr;
	private ByteOrder byteOrder;
	/**
	 * Zero means no limit; otherwise writing stops once the count of rows recorded reaches this
	 * value.
	 */
	private long	maxNumRecords;
	/**
	 * Counts rows, not records: each write adds its recordCount, and open resets the count to
	 * zero.
	 */
	private long	numRecordsRecorded		= 0;

	private byte[] 			bArray;
	private ByteBuffer		bBuffer;
	private LongBuffer		lBuffer; 
	
	private byte[] 			ibArray;
	private ByteBuffer		ibBuffer;
	private IntBuffer		iBuffer;
	
	private byte[] 			sbArray;
	private ByteBuffer		sbBuffer;
	private ShortBuffer		sBuffer;
	
	private String charSet = "UTF-8";
	
	private String recorderVersion	= "2.0";
	
	private Project sdkProject;
	private Collection<String> streamNames;
	
	RecorderFileImpl(
			Project sdkProject,
			Collection<String> streamNames,
			String fileName,
			ByteOrder order,
			long maxNumRecords)
	{
		this.sdkProject = sdkProject;
		this.streamNames = streamNames;
		this.name = fileName;
		this.byteOrder = order;
		this.maxNumRecords = maxNumRecords;
		
		numRecordsRecorded = 0;
		
		// Initialize everything so it is quick at run-time.
		bArray 	= new byte[8];
		// Each scratch array is wrapped once and its order is set before the typed view is taken,
		// because the view keeps the order its byte buffer had when the view was created. A put at
		// index 0 on the view fills the array, which is then written whole.
		bBuffer = ByteBuffer.wrap(bArray);
		bBuffer.order(byteOrder);
		lBuffer	= bBuffer.asLongBuffer();
		
		ibArray 	= new byte[4];
		ibBuffer 	= ByteBuffer.wrap(ibArray);
		ibBuffer.order(byteOrder);
		iBuffer		= ibBuffer.asIntBuffer();
		
		sbArray 	= new byte[2];
		sbBuffer 	= ByteBuffer.wrap(sbArray);
		sbBuffer.order(byteOrder);
		sBuffer		= sbBuffer.asShortBuffer();
	}
	
	public String getName()
	{
		return name;
	}
	
	public synchronized int open()
	{
		numRecordsRecorded = 0;
		
		if (name == null) 
		{
			return -670;
		}
		
		try
		{
			recfptr = new FileOutputStream(name);
		} catch (FileNotFoundException e)
		{  
			return -671; 
		} 
		
		return 0;
	}
	
	public synchronized int close()
	{
		if (recfptr == null) 
		{
			return -672;
		}
		
		try
		{
			recfptr.flush();
			recfptr.close();
			// Clearing the stream makes a second close return -672 and later writes return -674;
			// if flush or close throws, the stream is kept.
			recfptr = null;
		} catch (IOException e)
		{  
			return -673;
		} 
		
		return 0;
	}
	
	public synchronized int writeBinaryRecord(
			long time_millis, 
			int stream_id, 
			ByteBuffer buff,
			int recordCount)
	{
		if (recordCount <= 0) {
			return 0;
		}
		
		if (recfptr == null)
		{
			return -674;
		}
		
		// The limit is checked before the batch is added, so the last accepted batch can pass it:
		// with a maximum of 100 and 95 rows recorded, a batch of 10 is still written and the count
		// becomes 105.
		if ((maxNumRecords != 0) && (numRecordsRecorded >= maxNumRecords))
		{
			return 0;
		}
		
		try 
		{
			byte[] tmparray;
			
			// Write time
			lBuffer.put(0, time_millis);
			recfptr.write(bArray);
			
			// Reads the buffer's backing array directly, so buff must be array-backed; its
			// position is ignored and the bytes from array index 0 up to the limit are written.
			tmparray = buff.array();
			// The length field holds the buffer's bytes plus 10, so a buffer with a limit of 100
			// is recorded with length 110.
			int countOfBytes = 10 + buff.limit(); 

			// Only the message is written: the bytes of the array-backed buffer up to its limit.
			iBuffer.put(0, countOfBytes);
			recfptr.write(ibArray);		
			
			// Write type
			sBuffer.put(0, (short) 0);
			recfptr.write(sbArray);
			
			// Write stream ID
			iBuffer.put(0, stream_id);
			recfptr.write(ibArray);
			
			// Write tuples
			recfptr.write(tmparray, 0, buff.limit());
			
			// Rewinding resets the buffer's position to 0 for whoever reads it next; the contents
			// are untouched.
			buff.rewind();
			
			numRecordsRecorded += recordCount;
		} catch (IOException io_ex)
		{
			return -675;
		}
		
		return 0;
	}
	
	/**
	 * Write file header.
	 * 
	 * @return Returns 0 on success.
	 */
	public synchronized int writeHeader()
	{
		if (recfptr == null)
		{
			return -674;
		}
		
		String endianStr	= "big";
		if (byteOrder == ByteOrder.LITTLE_ENDIAN)
		{
			endianStr = "little";
		}

		try
		{
			// Header layout: the version text, a zero byte, "big" or "little", another zero byte,
			// then the meta-data area; write(int) emits only the low byte, so each terminator is
			// one byte.
			recfptr.write(recorderVersion.getBytes(charSet));
			recfptr.write((int)0);
			recfptr.write(endianStr.getBytes(charSet));
			recfptr.write((int)0);			
			
			int rc = 0;
			// A meta-data error returns its code before the flush, so the partly written header is
			// not flushed.
			if ((rc = writeMetaDataArea()) != 0)
			{
				return rc;
			}
			
			recfptr.flush();
		} catch (IOException io_ex)
		{
			return -676;
		}
		
		return 0;
	}
	
	
	public synchronized long getNumRecordsRecorded()
	{
		return numRecordsRecorded;
	}
	
	// Write meta-data. On success return 0, else return non-zero error code.
	private int writeMetaDataArea()
	throws IOException
	{
		String camelCaseStreamInfo;

		StringBuffer sb = new StringBuffer();
		// Each stream entry is followed by its field entries, and every entry is NUL-terminated. A
		// stream name the project doesn't know fails the header write.
		for (String streamName : streamNames) {
			Stream stream = sdkProject.getStream(streamName);
			if (stream == null)
			{
				return -676;
			}
			Stream.StreamType streamType = stream.getType();
			
			sb.append("stream=");
			sb.append(stream.getName());
			sb.append(' ');
			sb.append(stream.getStreamId());
			sb.append(' ');
			sb.append(streamType.name());
			sb.append((char)0);

			// Get schema information
			Schema schema = stream.getEffectiveSchema();
			String[] schema_names = schema.getColumnNames();
			Schema.DataType[] schema_columnTypes = schema.getColumnTypes();
			boolean[] schema_keys = schema.getKeyIndicatorArray();
			
			// The column names, types and key flags are parallel arrays indexed by column, so each
			// entry reads like "field=<name> <type> key" followed by a NUL.
			for (int i = 0; i < schema.getColumnCount(); i++) {
				sb.append("field=");
				sb.append(schema_names[i]);
				sb.append(' ');

				sb.append(schema_columnTypes[i].name());
				sb.append(' ');

				if (schema_keys[i]) 
				{
					sb.append("key");
				}
				else 
				{
					sb.append("nonkey");
				}
				
				sb.append((char)0);
			}			
		}
		
		// This contains all the stream info concatenated together.
		camelCaseStreamInfo = sb.toString();
		
		byte[] lsbBArray = camelCaseStreamInfo.getBytes(charSet);
		int lsbLen = lsbBArray.length;
		
		// Length prefix followed by the meta-data bytes
		iBuffer.put(0, lsbLen);
		
		recfptr.write(ibArray);
		recfptr.write(lsbBArray);
		
		return 0;
	}
}
