/*
 * Wraps one open SDK Project and publishes rows, lists streams and describes schemas for it.
 * getStreamConnection creates stream connections on first use and caches them by name in a
 * concurrent map, and every publish and schema call goes through that method. publish writes one
 * row per StreamData, converting each string field to its column's SDK type through setValueToRow.
 * For each row it takes a publisher from the stream connection and releases it in a finally block.
 * disconnect closes the project first and then every cached stream connection.
 */
package com.sybase.esp.wsp.rest.resource.common;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Schema.DataType;
import com.sybase.esp.sdk.data.TimeOfDay;
import com.sybase.esp.sdk.exception.LossOfPrecisionException;
import com.sybase.esp.sdk.exception.RangeOverflowException;
import com.sybase.esp.wsp.rest.resource.common.Constants.OBJECT_TYPE;
import com.sybase.esp.wsp.rest.resource.common.Constants.StreamAction;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

/**
 * There is a single Project Connection for each handled project. The connection
 * keeps the project open.
 * 
 */
public class ProjectConnection {

	private Project project;
	private ProjectInServerKey projectKey;
	/**
	 * Cache of stream connections keyed by exact stream name. Entries are added only by
	 * createStreamConnection under this object's lock, and are read without it.
	 */
	private ConcurrentHashMap<String, StreamConnection> streamConnectionsMap;
	// whether web service access was checked for the project; an existence check skips it
	volatile boolean wsEnabledChecked;

	ProjectConnection(Project project, ProjectInServerKey projectKey, ServerConnection fatherServerConnection) {
		super();
		this.project = project;
		this.projectKey = projectKey;
		this.streamConnectionsMap = new ConcurrentHashMap<String, StreamConnection>();
	}

	/**
	 * Double-checked lookup. The unlocked get serves the common cached case. The second get under
	 * the lock stops two threads that ask for the same new stream from each building a
	 * StreamConnection, where one would overwrite the other in the map.
	 */
	public StreamConnection getStreamConnection(String streamName) throws IOException, LoginException {
		StreamConnection streamConnection = streamConnectionsMap.get(streamName); // get stream connection
		if (streamConnection == null)
			synchronized (this) {
				streamConnection = streamConnectionsMap.get(streamName); // get stream connection again, in case it was
																			// created in between
				if (streamConnection == null) {
					streamConnection = createStreamConnection(streamName);
				}
			}

		return streamConnection;
	}

	Project getProject() {
		return project;
	}

	void setProject(Project p) {
		this.project = p;
	}

	ProjectInServerKey getProjectKey() {
		return projectKey;
	}

	/**
	 * Assumes there are no two stream connections for same streamName
	 */
	private StreamConnection createStreamConnection(String streamName) throws IOException, LoginException {
		// Called only from getStreamConnection while it holds this object's lock. A
		// NoSuchElementException from the stream lookup is turned into an IOException naming the
		// stream.
		try {
			Stream stream = project.getStream(streamName);
			StreamConnection streamConnection = new StreamConnection(stream);
			streamConnectionsMap.put(streamName, streamConnection);
			return streamConnection;
		} catch (NoSuchElementException e) {
			throw new IOException("No such stream  " + streamName);
		}
	}

	void disconnect() throws IOException {
		// When the project is already disconnected, nothing is closed and the cached stream
		// connections are left as they are. Either way, entries stay in the map.
		if (project.isConnected()) {
			// closes the SDK project, then disconnects all stream connections
			project.close();

			Map.Entry streamConnectionEntry = null;
			for (Iterator<Map.Entry<String, StreamConnection>> it = streamConnectionsMap.entrySet()
					.iterator(); it.hasNext();) {
				streamConnectionEntry = it.next();
				((StreamConnection) streamConnectionEntry.getValue()).disconnect();
			}
		}

	}

	/**
	 * A null action leaves the row's operation unset. Any string that is not exactly a
	 * StreamAction name makes valueOf throw IllegalArgumentException, so "INSERT" fails. get
	 * passes valueOf but sets nothing, and remove becomes DELETE.
	 */
	private void setActionToRow(RelativeRowWriter rowWriter, String action) {
		if (action == null)
			return;

		if (StreamAction.valueOf(action) == StreamAction.insert) {
			rowWriter.setOperation(Stream.Operation.INSERT);
		} else if (StreamAction.valueOf(action) == StreamAction.update) {
			rowWriter.setOperation(Stream.Operation.UPDATE);
		} else if (StreamAction.valueOf(action) == StreamAction.upsert) {
			rowWriter.setOperation(Stream.Operation.UPSERT);
		} else if (StreamAction.valueOf(action) == StreamAction.remove) {
			rowWriter.setOperation(Stream.Operation.DELETE);
		}
	}

	/**
	 * Converts one string field to the column's SDK type and writes it at the writer's current
	 * column position, so it must be called once per column, in schema order. A null value writes
	 * a null. Parse failures for most types are rethrown as IllegalArgumentException carrying
	 * ILLEGAL_INPUT, the type label and the value.
	 */
	private void setValueToRow(RelativeRowWriter rowWriter, String value, Schema.DataType dataType)
			throws ParseException {
		if (value == null) {
			rowWriter.setNull();
			return;
		}

		switch (dataType) {
		case BOOLEAN:
			// parseBoolean never fails: any text other than "true", in any case, becomes false.
			rowWriter.setBoolean(Boolean.parseBoolean(value));
			break;
		case INTEGER:
			try {
				rowWriter.setInteger(Integer.parseInt(value));
				break;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Integer.name() + ";" + value);
			}
		case LONG:
			try {
				rowWriter.setLong(Long.parseLong(value));
				break;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Long.name() + ";" + value);
			}
		case STRING:
			rowWriter.setString(value);
			break;
		case DOUBLE:
			try {
				rowWriter.setDouble(Double.parseDouble(value));
				break;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Double.name() + ";" + value);
			}
		case TIMESTAMP:
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			try {
				// Every T is turned into a space, so values with a T between date and time parse
				// with the space-separated pattern. The first parse only validates the value; the
				// second produces the Date that is written.
				value = value.replace("T", " ");
				format.parse(value);// checks the datetime is valid
				rowWriter.setTimestamp(format.parse(value));
				break;
			} catch (ParseException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Timestamp.name() + ";"
						+ value);
			}
		case DATE:
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// The first parse, inside the try, validates the value. The second parse below
				// then gets the same input, so it gives the same successful result.
				dateFormat.parse(value);
			} catch (ParseException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Date.name() + ";" + value);
			}
			rowWriter.setDate(dateFormat.parse(value));
			break;
		case BIGDATETIME:
			try {
				rowWriter.setBigDatetime(BigDatetime.valueOf(value));
			} catch (ParseException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Bigdatetime.name() + ";"
						+ value);
			}
			break;
		case INTERVAL:
			try {
				// Long.valueOf throws NumberFormatException, which is a subclass of
				// IllegalArgumentException, so non-numeric text is caught here.
				rowWriter.setInterval(Long.valueOf(value));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Interval.name() + ";"
						+ value);
			}
			break;
		case BINARY:
			try {
				rowWriter.setBinary(Schema.DataType.hexDecodeBinary(value));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Binary.name() + ";"
						+ value);
			}
			break;
		case MONEY:
			try {
				// The legacy money type is read with a fixed scale of 4. Both the range and the
				// precision exceptions from the SDK are reported as illegal money input.
				rowWriter.setLegacyMoney(Money.valueOf(value, 4));
			} catch (RangeOverflowException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Money.name() + ";" + value
						+ " - " + e.getMessage());
			} catch (LossOfPrecisionException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Money.name() + ";" + value
						+ " - " + e.getMessage());
			}
			break;
		case TIME:
			// TIME and FIXEDDECIMAL failures are not wrapped, so they reach the caller as whatever
			// the SDK parse throws.
			rowWriter.setTime(TimeOfDay.valueOf(value));
			break;
		case FIXEDDECIMAL:
			rowWriter.setFixedDecimal(FixedDecimal.valueOf(value));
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
			try {
				// MONEY01 to MONEY15 take their scale from the data type's precision. Any
				// exception from parsing or writing is reported as illegal money input.
				rowWriter.setMoney(Money.valueOf(value, dataType.getPrecision()));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Money.name() + ";" + value
						+ " - " +e.getMessage());
			} catch (Exception e) {
				throw new IllegalArgumentException(ErrorMessages.ILLEGAL_INPUT + OBJECT_TYPE.Money.name() + ";" + value
						+ " - " +e.getMessage());
			}
			break;
		default:
			// Any other data type is written as null, whatever the value.
			rowWriter.setNull();
			break;
		}
	}

	/**
	 * Handles each StreamData on its own. Rows for earlier entries are already published when a
	 * later one fails, so a failure part way through leaves a partial publish. Conversion errors
	 * from setValueToRow escape only after the finally block has released the publisher.
	 */
	private void publishToEsp(String action, ArrayList<StreamData> streamDataList) throws IOException, ParseException,
			LoginException, InterruptedException {
		
		PublisherConnection connection = null;

		String[] columnNames;

		DataType[] dataTypes;
		DataType currentDataType;
		// loop all the streams
		for (StreamData streamData : streamDataList) {
			StreamConnection streamConnection = this.getStreamConnection(streamData.getStreamName());
			dataTypes = streamConnection.getColumnTypes();
			columnNames = streamConnection.getColumnNames();
			// Taken before the try, so a failure releases no publisher of an earlier stream.
			connection = streamConnection.getPublisherConnection();
			try {

				MessageWriter msg = connection.getMessageWriter(streamConnection); // msg to add all the values
				RelativeRowWriter writer = msg.getRelativeRowWriter();
				writer.startRow();// for each stream, write one row
				setActionToRow(writer, action); // set action to the row
				// loop all the data columns
				for (int i = 0; i < columnNames.length; i++) {

					String columnName = columnNames[i];
					currentDataType = dataTypes[i];

					// A column with no matching key in fieldDetails gets null, and keys that name
					// no column are ignored. Lookup is by exact column name.
					String value = streamData.fieldDetails.get(columnName);

					setValueToRow(writer, value, currentDataType);
				}
				writer.endRow();
				connection.publish(msg);

			} finally {
				// Hands the publisher back to its pool whether the row was published or failed, so
				// the pool does not lose a publisher on error.
				connection.release();
			}
		}
	}

	/**
	 * Public entry point; the one action applies to every row in the list.
	 */
	public void publish(String action, ArrayList<StreamData> streamDataList) throws LoginException, ParseException,
			IOException, InterruptedException {
		// publish to esp
		publishToEsp(action, streamDataList);
	}

	/**
	 * @return all published and non-local streams
	 */
	public String[] getStreams() throws IOException {
		ArrayList<String> streamNamesList = new ArrayList<String>();

		String[] allStreams = project.getModelledStreamNames();

		// A null or empty name list yields an empty array. Streams whose lookup returns null, or
		// whose visibility is LOCAL, are left out.
		if (allStreams != null && allStreams.length > 0) {
			for (String currentStream : allStreams) {
				Stream currentStreamObj = project.getStream(currentStream);

				// include only non local streams
				if (currentStreamObj != null && currentStreamObj.getVisibility() != Stream.Visibility.LOCAL)
					streamNamesList.add(currentStream);
			}
		}

		return streamNamesList.toArray(new String[streamNamesList.size()]);
	}

	public String getProjectMetaData() throws IOException {
		// Returns the string form of the project's current deployment, as the SDK renders it.
		return (project.getCurrentDeployment()).toString();
	}

	/**
	 * Returns the schema of the specified stream.
	 */
	String getSchema(String streamName) throws IOException, LoginException {
		// Fetching the stream connection first means an unknown stream name fails here with an
		// IOException.
		StreamConnection streamCon = getStreamConnection(streamName);
		return "<schema>" + streamCon.getEffectiveSchema() + "</schema>";
	}

	/**
	 * Builds a JSON representation of the schema of the specified streamName.
	 * 
	 * @return The JSON representation of the schema
	 */
	String getJSONSchema(String streamName) throws IOException, LoginException, Exception {
		// Returns a comma-terminated fragment of name, visibility and schema members without
		// braces, e.g. "name":"s1","visibility":"...","schema":..., and the caller must add the
		// enclosing braces. The LOCAL check comes after the stream connection is fetched, so a
		// local stream still ends up cached.
		StreamConnection streamCon = getStreamConnection(streamName);
		String schema = streamCon.getJSONSchema();
		
		StringBuilder builder = new StringBuilder();
		Stream stream = project.getStream(streamName);
		// Check if the stream is local
		if (stream != null && stream.getVisibility() == Stream.Visibility.LOCAL) {
			throw new Exception(ErrorMessages.NO_DATA_FOR_LOCAL_STREAM);
		}
		
		builder.append("\"name\":\"").append(streamName).append("\",");
		builder.append("\"visibility\":\"").append(stream.getVisibility()).append("\",");
		builder.append("\"schema\":").append(schema).append(",");

		return builder.toString();
	}

	public boolean isConnected() {
		return project.isConnected();
	}
}
