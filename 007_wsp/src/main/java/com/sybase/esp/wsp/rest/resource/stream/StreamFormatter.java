/*
 * Turns an HTTP request for the stream resource into a StreamResourceData. After the action is
 * checked, get returns with only the connection details. Insert, update, upsert and remove read
 * the body's content and turn each stream-to-fields object into a StreamData. A single-stream URL
 * wraps its content into the same array form that the bulk URL takes, so one loop handles both.
 */
package com.sybase.esp.wsp.rest.resource.stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;
import com.sybase.esp.wsp.rest.resource.IFormatter;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.Constants;
import com.sybase.esp.wsp.rest.resource.common.Constants.StreamAction;
import com.sybase.esp.wsp.rest.resource.common.RestWSPUtils;
import com.sybase.esp.wsp.rest.resource.common.StreamData;
import com.sybase.esp.wsp.socket.rest.ProjectsResourceData;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.cli.MissingArgumentException;

public class StreamFormatter implements IFormatter {

	public static final String STREAM_RESOURCE_STRING = "stream";
	/**
	 * A stream name equal to this, in any letter case, marks a bulk request whose content names
	 * the streams itself.
	 */
	public static final String BULK_STRING = "bulk";

	public StreamFormatter() {
	}
	@Override
	public ResourceData format(HttpServletRequest request) throws IOException, JsonParseException, MissingArgumentException {
		
		StreamResourceData sd = new StreamResourceData();
		
		// first get the content (JSON) from request, if any
		JsonElement inputJson = RestWSPUtils.getJsonElementFromRequest(request);
		ConnectionDetails cd = RestWSPUtils.getConnectionDetailsFromUri(STREAM_RESOURCE_STRING, request, inputJson);
				
		sd.setConnectionDetails(cd);
		
		String action = cd.getAction();

		if ((!action.equals(StreamAction.get.toString()) && 
			!action.equals(StreamAction.insert.toString()) && 
			!action.equals(StreamAction.update.toString()) && 
			!action.equals(StreamAction.upsert.toString()) && 
			!action.equals(StreamAction.remove.toString()))) {
			throw new JsonParseException("Illegal action for resource: "+Constants.STREAM);
		}
		
		// A get request needs no body content, so the stream name and content are not checked for
		// it.
		if (StreamAction.valueOf(action) == StreamAction.get)
			return sd;
		
		JsonElement contentDetails = RestWSPUtils.getContentElement(inputJson);
		
		String streamName = cd.getResourceName();
		if (streamName == null) 
				throw new MissingArgumentException("Missing stream name in URL");
		
		if (!streamName.equalsIgnoreCase(BULK_STRING)) {
			// non bulk api, so need to embed the elements in array with stream name
			String elements = contentDetails.toString();
			// Example: stream S1 with content {"a":"1"} becomes [{"S1":{"a":"1"} } ], which is one
			// event for S1.
			String jsonObjectStr = "[{\""+streamName+"\":";
			jsonObjectStr += elements+" } ]";
			contentDetails = RestWSPUtils.parseJson(jsonObjectStr); 
		}
		
		// The content must be a JSON array of objects, each mapping a stream name to an object of
		// fields; other shapes make the getAs calls throw.
		JsonArray streamEventObjectArray = contentDetails.getAsJsonArray();
		Set<Map.Entry<String, JsonElement>> streamEvent = null;
		JsonElement simpleEvent = null;
		Iterator iterator = streamEventObjectArray.iterator();
		while (iterator.hasNext())
		{
			simpleEvent = (JsonElement)iterator.next();
			streamEvent = simpleEvent.getAsJsonObject().entrySet();
			
			// One event object may name several streams, and each of them gets its own StreamData.
			for (Map.Entry<String, JsonElement> e: streamEvent) {
				JsonElement streamData = e.getValue();
				String streamNameFromQueryText = e.getKey();
				JsonObject streamObject = streamData.getAsJsonObject();
				// create a streamData object per stream found in the JSONContent
				StreamData streamD = new StreamData();
				streamD.setStreamName(streamNameFromQueryText);
				// get the fields for the stream
				Set<Map.Entry<String, JsonElement>> streamSet = streamObject.entrySet();
				for (Map.Entry<String, JsonElement> s: streamSet) {
					// getAsString needs a primitive value: numbers and booleans become their text,
					// while nested objects or arrays throw.
					streamD.addField(s.getKey(), s.getValue().getAsString());
				}
				sd.addStreamData(streamD);
			}
		}
		return sd;
	}
	
	
	
	@Override
	public ProjectsResourceData format(String contentString)
			throws IOException, JsonParseException, MissingArgumentException {
		// Returns null for any input.
		return null;
	}
}
