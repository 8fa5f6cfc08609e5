package com.sybase.esp.sdk.adapter;

/**
 * Adapter capabilities
 */
public enum AdapterCapability {

	/**
	 * Each constant carries the capability name the server uses; fromConnectorCapType maps names
	 * back to constants.
	 */
	supportsCapabilities("ADAPTER_CAPS_SUPPORTS_CAPS"), supportsSchemas(
			"ADAPTER_CAPS_SUPPORTS_SCHEMA"), supportsKeys(
			"ADAPTER_CAPS_SUPPORTS_KEYS"), supportsTableCreation(
			"ADAPTER_CAPS_SUPPORTS_CREATE_TABLE");

	private String _connectorCap;

	/**
	 * Constructor
	 * 
	 * @param connectorCap
	 */
	private AdapterCapability(String connectorCap) {
		_connectorCap = connectorCap;
	}

	/**
	 * Get the connector capability type name as needed when referencing connect
	 * capabilities on esp server.
	 * 
	 * @return name
	 */
	public String getConnectorCapType() {
		return _connectorCap;
	}

	/**
	 * Get AdapterCapability for a connector capability type name.
	 * @return AdapterCapability
	 */
	public static AdapterCapability fromConnectorCapType(String connectorCapType) {
		for(AdapterCapability capability : values()) {
			if (capability.getConnectorCapType().equals(connectorCapType)) {
				return capability;
			}
		}
		
		// Matching is exact and case-sensitive; an unknown or null name throws rather than
		// returning null.
		throw new IllegalArgumentException("Invalid connector capability type: " + connectorCapType);
	}
}
