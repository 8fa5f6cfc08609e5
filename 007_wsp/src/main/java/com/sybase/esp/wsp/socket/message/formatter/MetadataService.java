package com.sybase.esp.wsp.socket.message.formatter;

import com.sybase.esp.adapter.framework.AdapterSchema;
import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.wsp.ESPWSUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.cli.MissingArgumentException;

/**
 * Static registry mapping stream URIs to adapter schemas, column types, SDK schemas and project
 * URIs.
 */
public class MetadataService
{

  private static volatile MetadataService INSTANCE  = null;
  /** schemaMap holds an adapterSchemaObject for each streamUri **/
  private static HashMap<String, AdapterSchema>                          schemaMap;
  /** tag map holds the corresponding streamUri for a projectTag/streamName pairing **/
  private static HashMap<String, String>                                 tagMap;
  /** map that holds columnName and DataType k/v pairs per uri **/
  private static HashMap<String, LinkedHashMap<String, Schema.DataType>> columnNameTypeMaps;
  /** boolean that keeps track of whether we use the schemas from the adapter or the sdk **/
  private static boolean                                                 useToolkitSchema  = false;
  /** map that holds sdkSchemas per streamuri **/
  private static HashMap<String, Schema>                                 sdkSchemaMap;
  /** Singleton handle for the SDK. **/
  private static SDK                                                     s_sdk             = SDK.getInstance();
  /** map that holds the project uri per stream uri **/
  private static HashMap<String, String>                                 espUriProjectUriMap;
  /** map that holds the project URI associated with a project TAG **/
  private static HashMap<String, String>                                 projectTagProjectUriMap;
  /** map that holds sdk.Project objects per project Tag **/
  private static HashMap<String, Project>                                 projectTagProjectMap;
  /** boolean value that represents whether or not the metadata service is fully initialized or not **/
  private static boolean                                                 isFullyInitialized  = false;
  /** type of authentication used **/
  private static String authType;
  private static String clusterUri;


  public static MetadataService getInstance()
  {
    // init runs again on every call until it has once succeeded.
    if(null == INSTANCE || !isFullyInitialized){
      if(null == INSTANCE){
        INSTANCE  = new MetadataService();
      }

      try {
        init();
        isFullyInitialized = true;
      } catch(Exception e){
        // Failures are only printed, so callers may get an instance whose maps are empty or only
        // partly built.
        e.printStackTrace();
      }
    }

    return INSTANCE;
  }

  public static MetadataService getInstance(String authType, String clusterUri){
    MetadataService service = getInstance();

    // These static values are shared by every caller, so the last call's values win.
    MetadataService.authType = authType;
    MetadataService.clusterUri = clusterUri;

    return service;
  }

  /**
   * Gets the cluster URI
   * @return cluster uri
   */
  public static String getClusterUri(){
    return clusterUri;
  }

  /**
   * Returns the type of Authentication being used
   * @return auth type
   */
  public static String getAuthType(){
    return authType;
  }
  /**
   * Initializes the metadata maps and, once fully initialized, loads the schemas from the SDK.
   */
  public static synchronized void init() throws Exception
  {
    // Every map is rebuilt on each call, dropping anything put in earlier, including projects
    // added through putProject.
    SDK.getInstance().start();
    ArrayList<AdapterSchema> schemaList = new ArrayList<AdapterSchema>();
    ArrayList<AdapterSchema> inputSchemaList = new ArrayList<AdapterSchema>();

    //initialize the maps
    tagMap = new HashMap<String, String>();
    schemaMap = new HashMap<String, AdapterSchema>();
    columnNameTypeMaps = new HashMap<String, LinkedHashMap<String, Schema.DataType>>();
    espUriProjectUriMap = new HashMap<String, String>();
    projectTagProjectUriMap = new HashMap<String, String>();
    projectTagProjectMap = new HashMap<String, Project>();
    sdkSchemaMap = new HashMap<String, Schema>();

    //extract the schema from this list
    extractMetadata(schemaList);
    extractMetadata(inputSchemaList);

    // Only runs when SDK schemas are in use, and needs a Project in projectTagProjectMap for every
    // connection tag.
    if (!useToolkitSchema && isFullyInitialized) {

      // build the sdkSchemaMap using the effective schema of each stream
      s_sdk.start();

      for (AdapterSchema sch : getAdapterSchemaMap().values()) {
        String espUri = getStreamUri(sch);
        String connTag = sch.getConnectionTag();
        // Throws NullPointerException when no Project has been registered for the connection tag.
        Schema s = projectTagProjectMap.get(connTag).getStream(sch.getStreamName()).getEffectiveSchema();
        sdkSchemaMap.put(espUri, s);
      }
      s_sdk.stop();
    }
  }

  public static HashMap<String, AdapterSchema> getAdapterSchemaMap()
  {
    return MetadataService.schemaMap;
  }

  public static AdapterSchema getAdapterSchema(String projectTag, String streamName)
  {
    return MetadataService.schemaMap.get(getStreamUri(projectTag, streamName));
  }

  public static Schema getSDKSchema(String streamUri){
    //return the sdkSchema;
    if(useToolkitSchema){
      // With toolkit schemas, an unknown streamUri throws NullPointerException instead of
      // returning null.
      return schemaMap.get(streamUri).getSchema();
    }

    return sdkSchemaMap.get(streamUri);
  }

  public static Schema getSDKSchema(String projectTag, String streamName){
    return getSDKSchema(getStreamUri(projectTag, streamName));
  }

  public static AdapterSchema getAdapterSchema(String streamUri)
  {
    return MetadataService.schemaMap.get(streamUri);
  }

  public static LinkedHashMap<String, Schema.DataType> getColumnNameTypeMap(String espUri)
  {
    return MetadataService.columnNameTypeMaps.get(espUri);
  }

  private static void extractMetadata(ArrayList<AdapterSchema> list)
  {
    for (AdapterSchema sch : list) {
      String espUri = buildStreamUri(sch);
      // Key is "tag/stream"; a repeated pair overwrites the earlier URI.
      tagMap.put(sch.getConnectionTag()+ "/" + sch.getStreamName(), espUri);
      schemaMap.put(espUri, sch);
      espUriProjectUriMap.put(espUri, sch.getConnectionString());
      projectTagProjectUriMap.put(sch.getConnectionTag(), sch.getConnectionString());

      String[] columnNames = sch.getSchema().getColumnNames();
      Schema.DataType[] columnTypes = sch.getSchema().getColumnTypes();
      LinkedHashMap<String, Schema.DataType> cnMap = new LinkedHashMap<String, Schema.DataType>();
      // Assumes the name and type arrays have the same length and order; the LinkedHashMap keeps
      // that column order.
      for (int i = 0; i < columnNames.length; i++) {
        cnMap.put(columnNames[i], columnTypes[i]);
      }
      columnNameTypeMaps.put(espUri, cnMap);
    }
  }

  public static String getStreamUri(AdapterSchema sch)
  {
    return tagMap.get(sch.getConnectionTag() + "/" +  sch.getStreamName());
  }

  public static String getStreamUri(String projectTag, String streamName) {
    return tagMap.get(projectTag + "/" + streamName);
  }

  public static Schema getSchema(String projectTag, String streamName)
  {
    return schemaMap.get(getStreamUri(projectTag, streamName)).getSchema();
  }

  private static String buildStreamUri(AdapterSchema sch)
  {
    String suri = sch.getConnectionString() + "/" + sch.getStreamName();
    suri = convertURLtoURI(suri);
    return suri;
  }

  private static String convertURLtoURI(String suri)
  {
    return suri.substring(nthIndexOf(suri, '/', 3), suri.length());
  }


  /**
   * Returns the index of the n-th occurrence of chr, or -1 when there are fewer, which makes
   * substring throw.
   */
  private static int nthIndexOf(String str, char chr, int n) {
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == chr && --n == 0) {
        return i;
      }
    }
    return -1;
  }
  public static boolean hasStreamMetadata(String espUri)
  {
    return true;
  }


  /**
   * The list of the stream uris.
   * @return String[]
   */
  public static String[] getEspUris()
  {
    return schemaMap.keySet().toArray(new String[0]);
  }

  public static boolean isStateful(String espUri)
  {
    return true;
  }

  public static String getProjectUri(String projectTag) {
    return MetadataService.projectTagProjectUriMap.get(projectTag);
  }

  public static void putProject(String projectName, Project project) {
    projectTagProjectMap.put(projectName, project);
  }

  public static Credentials getCredentials(String projectTag) {
    Credentials credentials = null;
    try {
      credentials = ESPWSUtils.createCredentials(authType, projectTag);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (MissingArgumentException e) {
      e.printStackTrace();
    }

    return credentials;

  }
}
