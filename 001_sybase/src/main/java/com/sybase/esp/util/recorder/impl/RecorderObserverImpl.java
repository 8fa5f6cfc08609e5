package com.sybase.esp.util.recorder.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.util.recorder.RecordObserver;

/**
 * Receives subscriber events and writes each DATA event as one record, holding the raw message
 * buffer and its row count.
 */
public class RecorderObserverImpl
implements RecordObserver
{
	private String name;
	private RecorderFileImpl recfptr;
	
	public RecorderObserverImpl(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void notify(SubscriberEvent event)
	{
		if (event == null)
		{
			return;
		}

		switch (event.getType()) {
			case DATA:
				// Get a MessageReader
				// NOTE: All data in the event is available through the
				// MessageReader
				MessageReader reader = event.getMessageReader();

				// Stream
				// NOTE: The Stream from the MessageReader replicates
				//       the Stream from the event
				Stream stream = reader.getStream();

				// Stream id
				int stream_id = stream.getStreamId();
				
				// Time needs to be the same for every RowReader in this event.
				long time_millis = System.currentTimeMillis();
				
				// Count the rows in this event
				int actualTupleCount = 0;
				
				// The rows are only counted, not decoded; the raw buffer that gets written still
				// holds all of them.
				while (reader.hasNextRow()) 
				{
					reader.nextRowReader();
					actualTupleCount += 1;
				}

				if (actualTupleCount > 0)
				{
					// Locks on this observer, not the file; the file's own methods are
					// synchronized as well. recfptr must be set before any DATA event arrives.
					synchronized(this)
					{
						recfptr.writeBinaryRecord(
								time_millis, 
								stream_id, 
								reader.getRawBuffer(),
								actualTupleCount);						
					}
				}
				
				break;

			default:
				break;
			}
	}
	
	synchronized void setRecorderFile(RecorderFileImpl recfptr)
	{
		this.recfptr = recfptr;
	}
}
