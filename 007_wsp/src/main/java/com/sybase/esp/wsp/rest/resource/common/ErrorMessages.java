/*
 * Fixed text for the error messages the REST layer reports. Constants ending in ": " are prefixes
 * that expect the offending name or value to be appended. The others are complete messages.
 */
package com.sybase.esp.wsp.rest.resource.common;

public class ErrorMessages {

  public static final String MISSING_QUERY_PARAMETER = "Missing query parameter in URL: ";
  public static final String MISSING_ELEMENT = "Missing element in request body: ";
  public static final String MISSING_ATTRIBUTE = "Missing attribute in element: ";
  /**
   * ProjectConnection.setValueToRow appends an OBJECT_TYPE name, a semicolon and the raw value.
   * For example, an integer column given "12a" yields "Illegal value for input: Integer;12a".
   * Money failures also append " - " and the SDK exception's message.
   */
  public static final String ILLEGAL_INPUT = "Illegal value for input: ";
  public static final String INVALID_ACTION_FOR_RESOURCE = "Illegal action for resource: ";
  public static final String INVALID_DEFAULT_CLUSTER = "Default cluster configuration is not valid";
  public static final String CANNOT_SPECIFY_CCL_AND_CCX = "Request cannot contain both CCL and CCX content";
  public static final String CANNOT_SPECIFY_CONNDETAILS_AND_DEFCLUSTER = "Cannot specify both connection details and default cluster";
  public static final String INVALID_JSON_STRUCTURE = "Request body is not in JSON format";
  public static final String WRONG_AUTHENTICATION_DETAILS = "Authentication failure: Invalid login credentials";

  public static final String UNIDENTIFIED_RESOURCE = "Unidentified resource";
  
  /**
   * The resources.xml and jar messages below follow the same rule: those ending in ": " expect a
   * name appended, and the rest stand alone.
   */
  public static final String RESOURCES_FILE_NOT_FOUND = "Missing resources.xml in: ";
  public static final String RESOURCES_FILE_NOT_PARSABLE = "Failed parsing resources.xml";
  public static final String RESOURCES_FILE_NO_RESOURCES = "Missing resource in resources.xml";
  public static final String RESOURCES_FILE_MISSING_RESOURCE_NAME = "Resources.xml: missing resource name";
  public static final String RESOURCES_FILE_MISSING_JAR_NAME = "Resources.xml: missing jar name";
  public static final String RESOURCES_FILE_MISSING_CLASS_NAME = "Resources.xml: missing class name";
  public static final String JAR_RESOURCES_FILE_NOT_EXISTS = "Missing resource: ";
  public static final String JAR_RESOURCE_CLASS_NOT_FROM_REQUESTED_TYPE = "Resource interface is not implemented: ";
  public static final String JAR_RESOURCE_CANT_CREATE_INSTANCE = "Failed to create resource: ";
  
  public static final String INVALID_CREDENTIALS = "Invalid credentials";
  public static final String PROJECT_ISNT_WEB_SERVICE_ACCESSIBLE = "This ESP project is not web service accessible";
  public static final String INVALID_CONNECTION_DETAILS = "Invalid connection details";

  public static final String RESPONSE_HAS_NO_DATA = "Response does not contain any data.";
  /**
   * ProjectConnection.getJSONSchema throws this as the message of a plain Exception when the
   * stream has LOCAL visibility.
   */
  public static final String NO_DATA_FOR_LOCAL_STREAM = "No data returned for local streams/windows.";
  
  public static final String WORKSPACE_DOES_NOT_EXIST = "The workspace does not exist ";
  public static final String NO_SUCH_STREAM_ERROR = "No such stream ";
  public static final String MISSING_STREAM_NAME = "Missing stream name in URL";
  public static final String STREAM_NOT_EXISTS = "Specified stream does not exist: "; 

  public static final String MISSING_PROJECT_NAME = "Missing project name in URL";
  
  public static final String FAILED_TO_COMPILE_CCL = "Failed to compile CCL content";
  public static final String FAILED_TO_CREATE_FILE = "Failed to create CCL file: ";
  public static final String DIR_TRAVERSAL_NOT_PERMITTED = "Directory traversal not permitted in file paths";
  public static final String MISSING_CCL_CONTENT  = "Missing CCL content";
}
