/*
 * Client-side discovery calls that send each request to the server's discovery service and turn
 * the reply maps into SDK types. Each method builds an argument map with keys the service expects,
 * passes it to executeService on the shared ServerControllerImpl with an operation name, and reads
 * one key from the reply. A table definition comes back as parallel arrays of fields, keys and
 * types, which mapToSchema folds into a Schema. The Schema-based createTable goes the other way:
 * it flattens a Schema into parallel lists and hands them to the list-based overload.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.adapter.AdapterCapability;
import com.sybase.esp.sdk.adapter.AdapterInfo;
import com.sybase.esp.sdk.adapter.AdapterTypeInfo;
import com.sybase.esp.sdk.adapter.Discovery;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.data.Schema.DataType;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

public class DiscoveryImpl implements Discovery {
  /**
   * Every request goes through this controller; it is set once in the constructor and never
   * replaced.
   */
  private ServerControllerImpl _server;
  private static final String DISCOVERY_SERVICE = "discovery";

  public DiscoveryImpl(ServerControllerImpl server) {
    _server = server;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<AdapterTypeInfo> getAdapterTypes() throws IOException,
      ServerErrorException, LoginException {

    Map<String, Object> args = new HashMap<String, Object>();
    Map<String, Object> result = _server.executeService(DISCOVERY_SERVICE,
        "getAdapterTypes", args);
    
    // The reply holds adapters as an Object array under "adapterList"; if the key is absent,
    // Arrays.asList on the null cast throws NullPointerException.
    List<Object> list = Arrays.asList((Object[]) result
        .get("adapterList"));
    // Sized to the reply's count, but the list can end up shorter because unparsable entries are
    // dropped below.
    List<AdapterTypeInfo> adapterList = new ArrayList<AdapterTypeInfo>(list.size());
    for (Object a : list) {
      try {
        // Entries whose AdapterTypeInfoImpl constructor throws IllegalArgumentException are
        // skipped, so 5 entries with 1 rejected give a 4-element list; a non-map element throws
        // ClassCastException, which is not caught.
        adapterList.add(new AdapterTypeInfoImpl((Map<String, Object>) a));
      } catch (IllegalArgumentException e) {
        // skip adapters that cannot be parsed
      }
    }
    return adapterList;
  }

  @Override
  public AdapterInfo getAdapterInfo(String adapterType) throws IOException,
      ServerErrorException, LoginException {
    Map<String, Object> args = new HashMap<String, Object>(1);
    args.put("adapterType", adapterType);
    Map<String, Object> result = _server.executeService(DISCOVERY_SERVICE,
        "getAdapterInfo", args);

    @SuppressWarnings("unchecked")
    Map<String, Object> mapAdapter = (Map<String, Object>) result.get("adapterInfo");
    // A reply without "adapterInfo" is reported as a ServerErrorException naming the requested
    // type, so callers never get null back.
    if (mapAdapter == null)
      throw new ServerErrorException("Adapter " + adapterType + " not found");
    AdapterInfo adapter = null;
    try {
      adapter = new AdapterInfoImpl(mapAdapter);
    } catch (IllegalArgumentException e) {
      // A parse failure is rethrown as ServerErrorException, which keeps the method's declared
      // exception set.
      throw new ServerErrorException("Invalid adapter: " + adapterType);
    }

    return adapter;
  }

  @Override
  public List<String> getSchemaNames(String adapterType,
      Map<String, Object> discoveryArgs) throws IOException,
      ServerErrorException, LoginException {
    Map<String, Object> args = new HashMap<String, Object>(1);
    args.put("adapterType", adapterType);
    // discoveryArgs is passed through unchanged; HashMap accepts a null value here.
    args.put("discoveryArgs", discoveryArgs);
    Map<String, Object> result = _server.executeService(DISCOVERY_SERVICE,
        "getSchemaNames", args);

    // The names arrive as an Object array; each element is cast to String, so a non-string entry
    // throws ClassCastException.
    Object[] array = (Object[]) result.get("schemaNames");
    List<String> schemas = new ArrayList<String>(array.length);

    for (Object o : array) {
      schemas.add((String) o);
    }
    return schemas;
  }

  @Override
  public List<String> getTableNames(String adapterType,
      Map<String, Object> discoveryArgs, String schemaName) throws IOException,
      ServerErrorException, LoginException {
    Map<String, Object> args = new HashMap<String, Object>(2);
    args.put("adapterType", adapterType);
    args.put("discoveryArgs", discoveryArgs);
    // A null schemaName leaves the key out of the request instead of sending it with a null value.
    if (schemaName != null)
      args.put("schemaName", schemaName);
    Map<String, Object> result = _server.executeService(DISCOVERY_SERVICE,
        "getTableNames", args);

    Object[] array = (Object[]) result.get("tableNames");
    List<String> tables = new ArrayList<String>(array.length);

    for (Object o : array) {
      tables.add((String) o);
    }
    return tables;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public Schema getTableDefinition(String adapterType,
      Map<String, Object> discoveryArgs, String schemaName, String tableName)
      throws IOException, ServerErrorException, LoginException {
    Map<String, Object> args = new HashMap<String, Object>(3);
    args.put("adapterType", adapterType);
    args.put("discoveryArgs", discoveryArgs);
    args.put("tableName", tableName);
    if (schemaName != null)
      args.put("schemaName", schemaName);
    Map<String, Object> result = _server.executeService(DISCOVERY_SERVICE,
        "getTableDefinition", args);

    Object tableDef = result.get("tableDefinition");
    // A missing definition becomes a ServerErrorException naming the table.
    if (tableDef == null)
      throw new ServerErrorException(
          "Failed to discover table definition for table " + tableName);
    return mapToSchema((Map<String, Object>) tableDef);
  }

  @Override
  public void createTable(String adapterType, Map<String, Object> discoveryArgs,
      String schemaName, String tableName, List<String> fields,
      List<String> types, List<Boolean> keys, boolean isRowtable, boolean force)
      throws IOException, ServerErrorException, LoginException {
    Map<String, Object> args = new HashMap<String, Object>();
    args.put("adapterType", adapterType);
    args.put("discoveryArgs", discoveryArgs);
    if (schemaName != null)
      args.put("schemaName", schemaName);
    args.put("tableName", tableName);
    args.put("fields", fields);
    args.put("keys", keys);
    args.put("isRowtable", isRowtable);
    args.put("force", force);

    // Each caller type string is parsed with DataType.fromString and rendered in discovery form,
    // keeping the list index-aligned with fields and keys.
    ArrayList<String> discoveryTypes = new ArrayList<String>(types.size());
    for (String type : types) {
      discoveryTypes.add(DataType.fromString(type).toDiscoveryString());
    }
    args.put("types", discoveryTypes);

    // The reply is ignored; failures show up only as exceptions from executeService.
    _server.executeService(DISCOVERY_SERVICE, "createTable", args);
  }

  @Override
  public void createTable(String adapter, Map<String, Object> discoveryArgs,
      String tableOwner, String tableName, Schema schema, boolean isRowTable,
      boolean force) throws IOException, ServerErrorException, LoginException {
    List<String> fields = Arrays.asList(schema.getColumnNames());
    List<DataType> typesList = Arrays.asList(schema.getColumnTypes());
    List<Boolean> keysList = new ArrayList<Boolean>(fields.size());
    // The primitive key flags are boxed one by one, because the request carries a List<Boolean>.
    boolean[] keys = schema.getKeyIndicatorArray();
    for (boolean b : keys)
      keysList.add(b);
    List<String> types = new ArrayList<String>();
    Integer[] fullTypes = schema.getColumnFullTypes();
    for (int i = 0; i < typesList.size(); i++) {
      // Fixed decimals need their precision and scale, taken from the full type code at the same
      // index, so the discovery string carries them; other types use their plain discovery string.
      if (typesList.get(i) == DataType.FIXEDDECIMAL) {
        types.add(DataType.fixedDecimal(
            typesList.get(i).getPrecision(fullTypes[i]),
            typesList.get(i).getScale(fullTypes[i])).toDiscoveryString());
      } else {
        types.add(typesList.get(i).toDiscoveryString());
      }
    }

    // tableOwner is sent as the schema name of the list-based overload.
    createTable(adapter, discoveryArgs, tableOwner, tableName, fields, types,
        keysList, isRowTable, force);
  }

  /**
   * The three arrays are parallel and indexed up to the length of fields, so keys and types need
   * at least that many entries; for example, fields {a, b} with keys {true, false} makes a a key
   * column and b not.
   */
  Schema mapToSchema(Map<String, Object> tableDef) {
    Object[] fieldsArray = (Object[]) tableDef.get("fields");
    Object[] keysArray = (Object[]) tableDef.get("keys");
    Object[] typesArray = (Object[]) tableDef.get("types");
    List<String> fields = new ArrayList<String>(fieldsArray.length);
    List<Integer> fullTypes = new ArrayList<Integer>(typesArray.length);
    List<DataType> types = new ArrayList<DataType>(typesArray.length);
    List<Boolean> keys = new ArrayList<Boolean>(fieldsArray.length);
    for (int i = 0; i < fieldsArray.length; i++) {
      fields.add((String) fieldsArray[i]);
      DataType type = DataType.fromString((String) typesArray[i]);
      // The full type code is taken from the parsed DataType's intValue.
      fullTypes.add(type.intValue());
      types.add(type);
      keys.add((Boolean) keysArray[i]);
    }
    Schema schema = new Schema(fields, fullTypes, types, keys);
    return schema;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map<AdapterCapability, Boolean> getCapabilities(String adapterType,
      Map<String, Object> discoveryArgs) throws IOException,
      ServerErrorException, LoginException {
    Map<String, Object> args = new HashMap<String, Object>(3);
    args.put("adapterType", adapterType);
    args.put("discoveryArgs", discoveryArgs);

    Map<String, Object> result = _server.executeService(DISCOVERY_SERVICE,
        "getCapabilities", args);
    
    // The reply maps capability names, the string form of each connector capability type, to
    // flags.
    Map<String, Boolean> tResult = (Map<String, Boolean>) result.get("capabilities");
    Map<AdapterCapability, Boolean> capability = new HashMap<AdapterCapability, Boolean>(AdapterCapability.values().length);
    // Every AdapterCapability gets an entry; one missing from the reply maps to null rather than
    // false.
    for( AdapterCapability cap : AdapterCapability.values() ) {
      capability.put(cap, tResult.get(cap.getConnectorCapType().toString()));
    }
    return capability;
  }

}
