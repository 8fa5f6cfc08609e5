/*
 * Publishes XML-encoded rows to a stream of an ESP project and returns a stream's schema. publish
 * and getSchema both turn a project URI into a server URI and build credentials with ESPWSUtils,
 * falling back to user studio:sybase. They then get a connected Project from a cache keyed by
 * credential string, workspace and project name, and publish also gets a cached Publisher. publish
 * turns each element named after the stream into one row. The row's operation comes from ESP_OPS,
 * its columns are matched by attribute name, and a commit follows every cacheSize publishes,
 * counted across calls. Both public methods are synchronized, so the caches, the counter and the
 * shared project field are used by one call at a time.
 */
package com.sybase.esp.wsp;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.BigDatetime;
import com.sybase.esp.sdk.data.FixedDecimal;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Money;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.TimeOfDay;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ESPWebService {

	/**
	 * One SDK instance shared by all service objects; getProject uses it to look up servers.
	 */
	private static final SDK sdk = SDK.getInstance();
	/**
	 * Counts publisher.publish calls since the last commit, across requests; reset to 0 when it
	 * reaches cacheSize.
	 */
	int tranCount = 0;
	/**
	 * Commit threshold; publish overwrites it on every call from the cacheSize entry of
	 * esp_wsp.xml, falling back to 10.
	 */
	int cacheSize = 10;
	
	WSPOperations operations= new WSPOperations();
	WSPResponse response= new WSPResponse();
	boolean wsEnabled= false;
	Publisher publisher= null;
	Project project= null;
	/**
	 * Keyed by credentialString + workspace + projectName joined with no separator; a null
	 * credential string contributes the text "null".
	 */
	HashMap<String, Project> validProjects= new HashMap<>();
	/**
	 * Uses the same key as validProjects; publish removes the entry when a call fails.
	 */
	HashMap<String, Publisher> validPublishers= new HashMap<>();

	/**
	 * 
	 * @param uriString
	 * @param streamName
	 * @param credentialType
	 * @param credentialString
	 * @param dataMsg
	 * @return array: succesful operation yes/no, string if not successful
	 */
	public synchronized String[] publish(String uriString, String streamName, 
			String credentialType, String credentialString, String dataMsg) {

		boolean success= false;
		String[] response= new String[2];
		response[0]= success + "";
		response[1]= "";
		Publisher publisher= null;
		Uri uri = new Uri.Builder(uriString).create();

		// This check is outside the try, so a non-project URI throws to the caller instead of
		// returning a response.
		if (uri.getType() != Uri.UriType.PROJECT) {
			throw new IllegalArgumentException("Need project uri");
		}

		Uri serverUri= ESPWSUtils.getServerUri(uri);
		String workspace = uri.getWorkspaceName();
		String projectName = uri.getProjectName();
		
		Credentials credentials = null;
		
		try {
		    // The file is read on every call; if it cannot be loaded, or cacheSize is not a
		    // number, the exception is caught below and the publish fails.
		    XMLConfiguration config = new XMLConfiguration( "esp_wsp.xml" );
			String cacheSizeString= config.getString("cacheSize") != null? 
					config.getString("cacheSize") : "10"; 
			if (cacheSizeString != null && cacheSizeString.length() > 0) {
				cacheSize=  Integer.valueOf(cacheSizeString);
			}
			

			// if no credentials, assume studio:sybase
			if (credentialType != null && credentialString != null) {
				credentials = ESPWSUtils.createCredentials(credentialType, credentialString);
			} else {
				credentials = ESPWSUtils.createCredentials("user", "studio:sybase");
			}

			if (credentials == null) {
				return response;
			}
			
			project = getProject(credentialString, serverUri, credentials, 
					                             workspace, projectName);
			
			// getPublisher calls getProject again with the same key, which then hits the cache.
			publisher= getPublisher(credentialString, serverUri, credentials, 
					                             workspace, projectName);
				
			
			Stream source = project.getStream(streamName);

			Schema schema = source.getEffectiveSchema();
						
			Schema.DataType[] dataTypes = schema.getColumnTypes();
			String[] colNames = schema.getColumnNames();

			// create row writer
			MessageWriter writer = publisher.getMessageWriter(source);
			RelativeRowWriter row = writer.getRelativeRowWriter();

			// publish
			if (dataMsg == null) {
				// This check runs after connecting, so a null message still opens and caches the
				// project and publisher.
				response[0]= false +"";
				response[1]= "No data to publish to ESP server.";
				return response;				
			}
			
			String webServiceData = dataMsg;
			
			// A message without espdata is wrapped in one root element so a run of sibling row
			// elements parses as one document; the root's name does not matter because rows are
			// found by stream name.
			if ( webServiceData.indexOf("espdata>") < 0 ) {
				webServiceData = "<espdada>" + StringEscapeUtils.unescapeXml(dataMsg.trim()) + "</espdada>";			
			} else {
				webServiceData = StringEscapeUtils.unescapeXml(dataMsg.trim());			
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations so external entities cannot be resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(webServiceData)));
			doc.getDocumentElement().normalize();
			
			// Only elements named exactly like the stream become rows, and getElementsByTagName
			// also finds nested ones.
			NodeList nodes = doc.getElementsByTagName(streamName);
			int insertedRowCount=0;
			
			for (int f = 0; f < nodes.getLength(); f++) {
				
				Node node = nodes.item(f);		
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					
					NamedNodeMap elem= ((Element) node).getAttributes();
			
					row.startRow();

					Node opNode= elem.getNamedItem("ESP_OPS");
					String opString= "i";
					// For an attribute whose toString reads ESP_OPS="u", index 9 is the first
					// character of the value, so u selects UPDATE; a missing attribute, or an
					// empty value whose character 9 is the quote, ends as INSERT.
					if (opNode != null && opNode.toString().length()>9 ) {
						opString= opNode.toString().toLowerCase().substring(9,10);
					}
					if (opString.equals("i")) {
						row.setOperation(Stream.Operation.INSERT);
					} else if (opString.equals("d")) {
						row.setOperation(Stream.Operation.DELETE);
					} else if (opString.equals("u")) {
						row.setOperation(Stream.Operation.UPDATE);
					} else if (opString.equals("p")) {
						row.setOperation(Stream.Operation.UPSERT);
					} else if (opString.equals("s")) {
						row.setOperation(Stream.Operation.SAFEDELETE);
					} else {
						row.setOperation(Stream.Operation.INSERT);
					}
					
					// match attributes to columns by name, in column order
					for (int i = 0; i < schema.getColumnCount(); i++) {
						// A column with no matching attribute gets "" and is written as null;
						// attributes that name no column are ignored.
						Node tmpNode= elem.getNamedItem(colNames[i]);
						String theValue= (tmpNode == null ?  "" : tmpNode.toString());

						// For C_KEY="501" the quotes are at 6 and 10, giving 501; text without
						// quotes has iq 0 and eq -1 and is kept as is.
						int iq= theValue.indexOf("\"");
						int eq= theValue.lastIndexOf("\"");
						if (iq+1 <= eq ) {
							theValue= theValue.substring(iq+1,eq);
						}
						
						// empty string is written as null
						if (theValue != null && theValue.length() > 0) {
							// A parse failure, such as a non-numeric INTEGER, throws and fails the
							// whole call, though earlier elements may already have been published.
							switch (dataTypes[i]) {
							case INTEGER:
								row.setInteger(Integer.valueOf(theValue));
								break;
							case DOUBLE:
								row.setDouble(Double.valueOf(theValue));
								break;
							case LONG:
								row.setLong(Long.valueOf(theValue));
								break;
							case DATE:
								// SimpleDateFormat parses in the JVM default time zone; DATE text
								// has seconds but no milliseconds.
								row.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(theValue));
								break;
							// Every T is replaced before parsing, so 1970-01-01T12:12:00.000
							// becomes 1970-01-01 12:12:00.000.
							case TIMESTAMP:
								// ESP "2012-12-01 23:59:59.000"
								// wsp "2012-12-01T23:59:59.000"
								row.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(theValue.replace("T", " ")));
								break;
							case BIGDATETIME:
								row.setBigDatetime(BigDatetime.valueOf(theValue));
								break;
							case STRING:
								row.setString(theValue);
								break;
							case BOOLEAN:
								// Boolean.valueOf gives true only for "true" in any case; other
								// text becomes false, not an error.
								row.setBoolean(Boolean.valueOf(theValue));
								break;
							case INTERVAL:
								row.setInterval(Long.valueOf(theValue));
								break;
							case MONEY:
								// Plain MONEY uses 4 decimal places; MONEY01 to MONEY15 use their
								// data type's precision.
								row.setLegacyMoney(Money.valueOf(theValue, 4));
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
								row.setMoney(Money.valueOf(theValue, dataTypes[i].getPrecision()));
								break;
							case BINARY:
								row.setBinary(Schema.DataType.hexDecodeBinary(theValue));
								break;
							case TIME:
								row.setTime(TimeOfDay.valueOf(theValue));
								break;
							case FIXEDDECIMAL:
								row.setFixedDecimal(FixedDecimal.valueOf(theValue));
								break;
							default:
								// unhandled type is written as null
								row.setNull();
							} // switch
						} else {
							row.setNull();
						}
					}
	
					row.endRow();
				}
				
				// Runs once per node in the list; since tranCount persists, with cacheSize 10 and
				// three rows per call the count reaches 9 after three calls and the fourth call's
				// first row commits, so rows stay uncommitted until then.
				publisher.publish(writer);
				tranCount=tranCount + 1;

				if (tranCount >= this.cacheSize) {
					publisher.commit();
					tranCount=0;
				}
				// Set on the first published node, so a message with no matching elements returns
				// false with an empty message.
				success = true;
			}
		} catch (Exception ex) {
			success = false;
			String errorString = ex.getMessage();
			response[0]= success +"";
			response[1]= errorString;
			try {
				if (publisher != null) {
					// The publisher is evicted so the next call creates a new one; the project
					// stays cached but disconnected, and getProject reconnects it.
					this.validPublishers.remove(credentialString + workspace + projectName);
					publisher.closeNow();
				}
				if (project != null)
					project.disconnect();
			} catch (IOException iox) {
				// A close or disconnect failure replaces the original error message.
				success = false;
				String ioxString = iox.getMessage();
				response[0]= success +"";
				response[1]= ioxString;
			}
		}
		
		// After a caught exception success is false, so response[0] reads false.
		response[0]= success +"";
		return response;

	} // end publish


	

	/**
	 * 
	 * @param uriString
	 * @param streamName
	 * @param credentialType
	 * @param credentialString
	 * @return ESP resulting stream schema
	 */
	public synchronized String getSchema(String uriString, String streamName, 
			String credentialType, String credentialString) {

		String response= null;

		Uri uri = new Uri.Builder(uriString).create();

		if (uri.getType() != Uri.UriType.PROJECT) {
			throw new IllegalArgumentException("Need project uri");
		}
		
		Uri serverUri= ESPWSUtils.getServerUri(uri);
		String workspace = uri.getWorkspaceName();
		String projectName = uri.getProjectName();
		
		Credentials credentials = null;
		
		try {
			// if no credentials, assume studio:sybase
			if (credentialType != null && credentialString != null) {
				credentials = ESPWSUtils.createCredentials(
						credentialType, credentialString );
			} else {
				credentials = ESPWSUtils.createCredentials("user", "studio:sybase");
			}

			if (credentials == null) {
				return response;
			}
	
			project = getProject(credentialString, serverUri, credentials, 
                    workspace, projectName);

			Stream source = project.getStream(streamName);
			
			
			Schema schema = source.getEffectiveSchema();
						
			String schemaString= schema.toString();
			response= "<schema>" + schemaString + "</schema>";


		} catch (Exception ex) {
			// Errors come back as text in an exception element, not thrown; the project is
			// disconnected but stays cached.
			response= "<exception>" + ex.getMessage() + "</exception>";
			System.out.println("\n:getSchema returns: " + response + " .");
			if (project != null) {
				try {
					project.disconnect();
				} catch (Exception dx) {
					dx.printStackTrace();
				}
			}
			ex.printStackTrace();
		}

		return response;
	} // end getSchema


	/**
	 * Returns a fixed string; no server is contacted.
	 */
	public String getVersion() {
		return "ESPWebService SOAP Provider version:1.2.0  Date: 02-27-2014";
	}

	
	private Project getProject(String credentialString, Uri serverUri, 
			Credentials credentials, String workspaceName, String projectName)
			throws Exception {
		Project prj= this.validProjects.get(credentialString + workspaceName + projectName);
		
		if ( prj == null) {
			Server server = sdk.getServer(serverUri, credentials);
			
			server.connect();
		
			prj= server.getProject(workspaceName, projectName);
			
			// The same 60000 is passed when a cached project is found disconnected.
			prj.connect(1000 * 60);
		
			// A project without web service access is disconnected, closed and never cached, so
			// each later call connects and checks it again; wsEnabled keeps only the latest
			// result.
			this.wsEnabled = this.operations.verifyWSEnabled(prj);
			if (!this.wsEnabled) {
				prj.disconnect();
				prj.close();
				throw new Exception("<error>This ESP project is not web service accessible [" + this.wsEnabled + "]</error>");
			}
	
			if (prj != null) {
			   this.validProjects.put(credentialString + workspaceName + projectName, prj);
			}
		}

		if (prj != null) {
			if (! prj.isConnected()) {
				prj.connect(1000 * 60);
			  }
		}
		
		return prj;		
	}
	
	private Publisher getPublisher(String credentialString, Uri serverUri, 
			Credentials credentials, String workspaceName, String projectName)
			throws Exception {

		Project prj= getProject(credentialString, serverUri, credentials, 
                workspaceName, projectName);

		Publisher pbl= this.validPublishers.get(credentialString + workspaceName + projectName);

		if ( pbl == null) {
			
			pbl= prj.createPublisher();
		
			if (pbl != null) {
			   this.validPublishers.put(credentialString + workspaceName + projectName, pbl);
			}						
		}

		
		if (pbl != null) {
			// connect is called on every request, for cached and new publishers alike.
			pbl.connect();
		  }

		return pbl;		
	}
}
