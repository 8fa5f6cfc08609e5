/*
 * Collects the StreamData entries parsed from one stream request, in the order they were added,
 * next to the connection details held by ResourceData.
 */
package com.sybase.esp.wsp.rest.resource.stream;

import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.StreamData;

import java.util.ArrayList;

public class StreamResourceData extends ResourceData {

	ArrayList<StreamData> streamsArrayList;

	public StreamResourceData() {
		 streamsArrayList = new ArrayList<StreamData>();
	}
	
	public ArrayList<StreamData> getStreamsArrayList() {
		return streamsArrayList;
	}

	/**
	 * Replaces the whole list; after a null argument, later addStreamData calls throw
	 * NullPointerException.
	 */
	public void setStreamsArrayList(ArrayList<StreamData> streamsArrayList) {
		if (this.streamsArrayList != null) {
			this.streamsArrayList = null;
		}
		this.streamsArrayList = streamsArrayList;
	}
	
	public void addStreamData(StreamData streamData) {
		streamsArrayList.add(streamData);
	}
}
