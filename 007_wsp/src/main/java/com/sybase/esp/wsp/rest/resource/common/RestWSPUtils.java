package com.sybase.esp.wsp.rest.resource.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.sybase.esp.wsp.WSProvider;
import com.sybase.esp.wsp.rest.resource.ConnectionDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.cli.MissingArgumentException;

/**
 * Utility functions
 */
public class RestWSPUtils {
	private static final String UTF_STRING = "UTF-8";
	public static final Set<String> keyWordsSet = new HashSet<String>(Arrays.asList(Constants.ACTION,
			Constants.WORKSPACE, Constants.PROJECT));

	public static enum CLUSTER_VALUES {
		clusterName, port, type, data, sslEnabled
	};

	/**
	 * Returns the decoded Basic credentials from the Authorization header, or null when none can
	 * be taken from it.
	 */
	public static String getCredentialsFromHTTPHeader(HttpServletRequest request){
		String headerValue = null;
		String header = request.getHeader("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			// Strips the six-character "Basic " prefix; the rest is decoded as base64 and returned
			// as raw "user:password"-style text, or null if the header is absent, uses another
			// scheme or the token is not valid base64.
			String base64Token = header.substring(6);
			try{
				// Decodes with the platform default charset, not the request encoding.
				headerValue = new String(DatatypeConverter.parseBase64Binary(base64Token));
			}catch(IllegalArgumentException e){
				// invalid base64 token - no credentials taken from the header
			}

		}
		return headerValue;
	}

	/**
	 * Builds the ConnectionDetails class from the request
	 *
	 * @param resourceType
	 * @param req
	 * @param jsonElement
	 * @return The details as they are received from the request
	 * @throws IOException
	 *             the default cluster configuration is not valid
	 * @throws MissingArgumentException
	 * @throws IllegalArgumentException
	 */
	public static ConnectionDetails getConnectionDetailsFromUri(String resourceType,
			HttpServletRequest req,JsonElement jsonElement ) throws IOException,
			MissingArgumentException, IllegalArgumentException {

		HashMap<String, String> uriParam = buildUriParameters(req, resourceType);
		validateUriParameters(uriParam, resourceType);

		ConnectionDetails connectionDetails = new ConnectionDetails();
		// check if the request contain the default cluster tag
		if (isTagInRequest(jsonElement, "defaultCluster")) {
			// setting the connection details from the configured default cluster
			if (isTagInRequest(jsonElement, "connectionDetails"))
				throw new IllegalArgumentException(
						"Cannot specify both connection details and default cluster");
			else {
				// The server fields of the default cluster are copied into this request's own
				// details, so the shared default-cluster object is never changed by a request.
				if (WSProvider.s_defaultClusterConnDetails.isValid()) {
					connectionDetails.setServerName(WSProvider.s_defaultClusterConnDetails.getServerName());
					connectionDetails.setServerPort(WSProvider.s_defaultClusterConnDetails.getServerPort());
					connectionDetails.setServerSsl(WSProvider.s_defaultClusterConnDetails.isServerIsSslEnabled());
					connectionDetails.setServerCredType(WSProvider.s_defaultClusterConnDetails.getServerCredType());
					setConnectionDetailsFromUri(connectionDetails , uriParam);
					// Setting the URI parameters overwrote the workspace with the URI value; when
					// that is null, the workspace of the default cluster is put back.
					if (connectionDetails.getWorkspace() == null)
						connectionDetails.setWorkspace(WSProvider.s_defaultClusterConnDetails.getWorkspace());
					setDefaultClusterCredentials(connectionDetails, jsonElement);
				} else {
					throw new IOException("Default cluster configuration is not valid");
				}
			}
		}else {

			connectionDetails = createConnectionDetails(uriParam, jsonElement);
		}

		// Header credentials are applied last, so they override credentials from the body or the
		// default cluster.
		String credentials = getCredentialsFromHTTPHeader(req);
		if (credentials!=null){
			connectionDetails.setServerCredData(credentials);
		}

		return connectionDetails;
	}

	/**
	 * Builds a new details object from the URI parameters and the required connectionDetails body
	 * element; throws JsonParseException when any cluster field is missing.
	 */
	public static ConnectionDetails createConnectionDetails(HashMap<String, String> uriParam, JsonElement jsonElement) {
		ConnectionDetails cr = new ConnectionDetails();
		setConnectionDetailsFromUri(cr, uriParam);
		// only one checking is done - for the cluster data - the other data is
		// already validated in the URI validation
		extractClusterDataFromRequest(cr, jsonElement);
		return cr;
	}

	/**
	 * sets the data in the connection details from the given uri parameters
	 *
	 * @param cr
	 *            the ConnectionDetails object
	 * @param uriParam
	 *            the map with the uri parameters
	 */
	public static void setConnectionDetailsFromUri(ConnectionDetails cr,
			HashMap<String, String> uriParam) {
		cr.setResourceName(uriParam.get(Constants.RESOURCE_NAME));
		cr.setAction(uriParam.get(Constants.ACTION));
		cr.setProjectName(uriParam.get(Constants.PROJECT));
		cr.setWorkspace(uriParam.get(Constants.WORKSPACE));
	}

	/**
	 * Validates all the above parameters are valid Since we have different uri
	 * parameters for each resource, we are checking they match
	 *
	 * @param uriParam
	 *            the uri parameters of the resource (as the URL)
	 * @param resourceType
	 * @throws MissingArgumentException
	 */
	public static void validateUriParameters(HashMap<String, String> uriParam,
			String resourceType) throws MissingArgumentException {
		// all the projects details are filled in the uri - nothing needed to be
		// validated
		if (resourceType.equals("projects"))
			return;
		// Only presence is checked; an empty value passes.
		if (uriParam.get(Constants.ACTION) == null)
			throw new MissingArgumentException("Missing query parameter in URL: " + Constants.ACTION);

		if (uriParam.get(Constants.PROJECT) == null)
			throw new MissingArgumentException("Missing query parameter in URL: "
					+ Constants.PROJECT);

		if (uriParam.get(Constants.WORKSPACE) == null)
			throw new MissingArgumentException("Missing query parameter in URL: "
					+ Constants.WORKSPACE);
	}

	/**
	 * Builds the parameters from the URI query parameters and the URI path
	 *
	 * @param req
	 * @param resourceType
	 * @return
	 */
	private static HashMap<String, String> buildUriParameters(HttpServletRequest req, String resourceType) {
		HashMap<String, String> uriParam = new HashMap<String, String>();
		// Query parameters go in first and path segments second, so a keyword found in the path
		// overrides the same name given in the query.
		RestWSPUtils.collectKeyWordsFromUriParameters(req, uriParam);
		RestWSPUtils.collectKeyWordsFromUriPath(req.getRequestURI(), resourceType, uriParam);
		return uriParam;
	}

	/**
	 * populates the key words map with the various data from the request uri
	 *
	 * @param uri
	 * @param resourceType
	 * @param keyWordsMap
	 */
	public static void collectKeyWordsFromUriPath(String uri, String resourceType, HashMap<String, String> keyWordsMap) {
		// For "/a/project/p1" the split gives ["", "a", "project", "p1"], so "project" maps to
		// "p1"; the leading empty element never matches a keyword.
		String[] uriSplit = getPathParts(uri, "/");
		if (uriSplit == null)
		{
			return;
		}
		// Stops one short of the end because each keyword takes its value from the following
		// segment; a keyword as the last segment is ignored.
		for (int i = 0; i < uriSplit.length - 1; i++) {
			// Split never yields null elements, so the null check always passes; a later repeat of
			// the same keyword overwrites an earlier one.
			if (keyWordsSet.contains(uriSplit[i]) && uriSplit[i + 1] != null) {
	   				keyWordsMap.put(uriSplit[i], uriSplit[i + 1]);
			}
			// Every occurrence of the resource type segment sets the resource name, so the last
			// occurrence wins.
			if (resourceType.equalsIgnoreCase(uriSplit[i]) && uriSplit[i + 1] != null) {
				keyWordsMap.put(Constants.RESOURCE_NAME, uriSplit[i + 1]);
			}
		}
	}

	/**
	 * The delimiter is a regular expression as used by String.split. Trailing empty strings are
	 * dropped, so a path of only "/" yields an empty array and null is returned.
	 */
	public static String[] getPathParts(String path, String delimeter) {
		String[] splitPath = path.split(delimeter);
		if (splitPath.length < 1)
		{
			return null;
		}
		return splitPath;

	}

	/**
	 * Populates the key words map and returns it from the parameters in the
	 * query part (the part after ?) of the uri. for example: for the url:
	 * https://host.example:9111/projects2/applications/proj3/settings/streams/inArr
	 * 		?workspace=ws1 &$format=myFor the keyWordsMap will get the
	 *        [workspace,ws1]
	 *
	 * @param req
	 *            the servlet request
	 * @param ksm
	 *            the map to populate
	 * @return the keyWordsMap which contains the non-null values found in the
	 *         query part of the uri (don't need to have the key words
	 * @throws IllegalArgumentException
	 *             in case HttpServletRequest was not as expected
	 */
	public static HashMap<String, String> collectKeyWordsFromUriParameters(
			HttpServletRequest req, HashMap<String, String> ksm) {
		// The caller's map is filled in place and also returned; every query parameter is copied,
		// not only keywords, and only the first value of a repeated parameter is kept.
		HashMap<String, String> keyWordsMap = ksm;
		Enumeration<String> parameterNames = req.getParameterNames();

		if ( parameterNames == null  ) {
			throw new IllegalArgumentException();
		}

		while (parameterNames.hasMoreElements()) {
			String p = parameterNames.nextElement();
			keyWordsMap.put(p, req.getParameter(p));
		}
		return keyWordsMap;
	}

	/**
	 * extract the JsonElement from the HttpServletRequest object
	 *
	 * @param req
	 * @return
	 * @throws IOException
	 */
	public static JsonElement getJsonElementFromRequest(HttpServletRequest req) throws IOException {
		// Falls back to UTF-8 when the request declares no character encoding.
		String requestEncoding = req.getCharacterEncoding();
		if ( requestEncoding == null ){
			requestEncoding = UTF_STRING;
		}
		String requestBody = buildRequestBodyAsString(req, requestEncoding);
		JsonElement element = null;

		try {
			// Parsing is lenient, so some malformed bodies are accepted; an empty body yields a
			// JsonNull, which makes later getAsJsonObject calls throw.
			element = parseJson(requestBody);
		} catch (JsonSyntaxException e) {
			throw new JsonParseException("Request body is not in JSON format");
		}
		return element;

	}

	public static JsonElement parseJson(String json) throws IOException {
		StringReader strReader = null;
		JsonReader jsonReader = null;

		strReader = new StringReader(json);
		jsonReader = new JsonReader(strReader);

		// The previous leniency is saved and restored in finally so the reader's setting is left
		// as it was even when parsing throws.
		boolean lenient = jsonReader.isLenient();
		jsonReader.setLenient(true);
		try {
			return Streams.parse(jsonReader);
		} finally {
			jsonReader.setLenient(lenient);
			jsonReader.close();
			strReader.close();
		}
	}

	/**
	 * Return the request as a string - not necessarily JSON
	 *
	 * @param req
	 * @param encoding
	 *            the encoding of the data
	 * @return The request as a string
	 * @throws IOException
	 */
	private static String buildRequestBodyAsString(HttpServletRequest req, String encoding)
			throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		try {
			ServletInputStream stream = req.getInputStream();
			inputStreamReader = new InputStreamReader(stream, encoding);
			// Wrap the input stream for reading efficiency
			bufferedReader = new BufferedReader(inputStreamReader);
			// Read the body data
			String line;
			// readLine drops line terminators, so lines are joined with no separator; harmless for
			// JSON whitespace but it changes newlines inside string values.
			while ((line = bufferedReader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} finally {
			// Closing the buffered reader also closes the wrapped reader; the second close is then
			// a no-op.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					throw e;
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * extracts the cluster data from the json element and sets the relevant
	 * fields in the given ConnectionDetails object
	 *
	 * @param cr
	 * @param jsonElement
	 *            the json element
	 */
	public static void extractClusterDataFromRequest(ConnectionDetails cr, JsonElement jsonElement) {
		JsonElement connectionDetails = null;
		JsonElement authenticationData = null;
		// Each of these throws IllegalStateException rather than JsonParseException when the
		// element is not a JSON object.
		connectionDetails = jsonElement.getAsJsonObject().get("connectionDetails");
		if (connectionDetails == null) {
			throw new JsonParseException("Missing element in request body: connectionDetails");
		}
		authenticationData = connectionDetails.getAsJsonObject().get("authentication");
		if (authenticationData == null) {
			throw new JsonParseException("Missing element in request body: authentication");
		}

		JsonElement clusterName = connectionDetails.getAsJsonObject().get(
				CLUSTER_VALUES.clusterName.name());
		JsonElement portNumber = connectionDetails.getAsJsonObject().get(
				CLUSTER_VALUES.port.name());

		JsonElement credType = authenticationData.getAsJsonObject().get(CLUSTER_VALUES.type.name());
		JsonElement data = authenticationData.getAsJsonObject().get(CLUSTER_VALUES.data.name());
		JsonElement ssl = authenticationData.getAsJsonObject().get(
				CLUSTER_VALUES.sslEnabled.name());

		// Must run before the getAs calls below, which would otherwise fail with a
		// NullPointerException on an absent field.
		validateFields(clusterName, portNumber, credType, data, ssl);
		String serverName = clusterName.getAsString();
		String serverPort = portNumber.getAsString();
		String serverCredType = credType.getAsString();
		String serverCredData = data.getAsString();
		// getAsBoolean on a JSON string accepts any text, treating anything but "true" (ignoring
		// case) as false.
		boolean serverSsl = ssl.getAsBoolean();

		cr.setServerName(serverName);
		cr.setServerPort(serverPort);
		cr.setServerCredType(serverCredType);
		cr.setServerCredData(serverCredData);
		cr.setServerSsl(serverSsl);
	}

	/**
	 * In case any of the fields are null, the function will throw
	 * JsonParseException
	 *
	 * @param clusterName
	 * @param portNumber
	 * @param credType
	 * @param user
	 * @param ssl
	 * @throws JsonParseException
	 */
	static void validateFields(JsonElement clusterName, JsonElement portNumber, JsonElement credType, JsonElement user, JsonElement ssl) {
		// Reports only the first missing field, in the order clusterName, port, type, data,
		// sslEnabled; the message names the field then its parent element after a semicolon.
		if (clusterName == null || portNumber == null || credType == null
				|| user == null || ssl == null) {
			String message = null;
			if (clusterName == null)
				message = "Missing attribute in element: " + CLUSTER_VALUES.clusterName.name() + ";"
						+ "connectionDetails";
			else if (portNumber == null)
				message = "Missing attribute in element: " + CLUSTER_VALUES.port.name() + ";"
						+ "connectionDetails";
			else if (credType == null)
				message = "Missing attribute in element: " + CLUSTER_VALUES.type.name() + ";"
						+ "authentication";
			else if (user == null)
				message = "Missing attribute in element: " + CLUSTER_VALUES.data.name() + ";"
						+ "authentication";
			else if (ssl == null)
				message = "Missing attribute in element: " + CLUSTER_VALUES.sslEnabled.name() + ";"
						+ "authentication";
			throw new JsonParseException(message);
		}
	}

	/**
	 * returns the content element of the JsonElement object
	 *
	 * @param jsonElement
	 * @return
	 */
	public static JsonElement getContentElement(JsonElement jsonElement) {
		JsonElement content = jsonElement.getAsJsonObject().get("content");
		if (content == null) {
			throw new JsonParseException("Missing element in request body: content");
		}
		return content;
	}

	/**
	 * checks whether the element tag exists inside the jsonElement
	 *
	 * @param jsonElement
	 * @param element
	 *            the element to check - must not be null
	 */
	public static boolean isTagInRequest(JsonElement jsonElement, String element) {
		// Throws IllegalStateException when the request body is not a JSON object, for example an
		// array or JsonNull.
		return jsonElement.getAsJsonObject().has(element);
	}

	/**
	 * retrieves the credentials data of the default cluster from the request
	 * and sets this value in the connection details
	 *
	 * @param cr
	 * @param jsonElement
	 *            - the json request
	 * @throws JsonParseException
	 *             in any case the default cluster tag exists in the request but
	 *             the credentials tag is not found
	 */
	public static void setDefaultClusterCredentials(ConnectionDetails cr, JsonElement jsonElement) throws JsonParseException {
		JsonElement defaultCluster = jsonElement.getAsJsonObject().get("defaultCluster");
		if (null == defaultCluster)
		{
			throw new JsonParseException("Missing element in request body: defaultCluster");
		}
		// the credentials attribute is mandatory in the default cluster element
		if ( !defaultCluster.getAsJsonObject().has("credentials") )
			throw new JsonParseException("Missing attribute in element: credentials" + ";"
					+ "defaultCluster");
		else {
			// getAsString fails when credentials is an object or array rather than a primitive.
			cr.setServerCredData(defaultCluster.getAsJsonObject().get("credentials")
					.getAsString());
		}
	}

	/**
	 * True if the name holds a forward slash, a backslash or the platform separator, so either
	 * style counts as a path on every platform.
	 */
	public static boolean isPath(String name) {
		if (name.indexOf("/") > -1
				|| name.indexOf("\\") > -1
				|| name.indexOf(File.separator) > -1) {
			return true;
		} else {
			return false;
		}
	}
}
