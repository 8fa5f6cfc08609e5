package com.sybase.esp.sdk.adapter;

import java.util.Map;

public interface AdapterParam {
	public enum ParamUse {
		optional, required, advanced
	};

	public enum ParamType {
		/**
		 * toString is overridden for bool and integer so they print as "boolean" and "int", the
		 * names fromString accepts.
		 */
		bool {
			@Override
			public String toString() {
				return "boolean";
			}
		},
		directory, filename, integer {
			@Override
			public String toString() {
				return "int";
			}
		},
		string, tables, permutation, uint, choice, range, configFilename, password, runtimeDirectory;

		/**
		 * Creates the enum equivalent for the parameter type
		 * 
		 * @param name
		 * @return Param type correpsonding to the name.
		 */
		public static ParamType fromString(String name) {
			// "boolean" and "int" are mapped by hand because they are Java keywords and cannot be
			// constant names; every other name must match a constant exactly, or valueOf throws
			// IllegalArgumentException.
			if ("boolean".equals(name)) {
				return ParamType.bool;
			} else if ("int".equals(name)) {
				return ParamType.integer;
			} else {
				return ParamType.valueOf(name);
			}
		}
	};

	/**
	 * Get parameter name
	 * @return the name
	 */
	public String getName();

	/**
	 * Get Parameter "use" (optional, etc)
	 * @return the use
	 */
	public ParamUse getUse();

	/**
	 * See whether this parameter is encrypted by ESP
	 * @return True or False
	 */
	public boolean isEncrypted();

	/**
	 * Get parameter type
	 * @return the type
	 */
	public ParamType getType();

	/**
	 * Get default value for this parameter, if any (if optional)
	 * @return the default value or null
	 */
	public String getDefault();

	/**
	 * Get parameter label (for display)
	 * @return the label
	 */
	public String getLabel();

	/**
	 * Get parameter description
	 * @return the description
	 */
	public String getDescription();

	

	/**
	 * Get set of value-label pairs for the parameter that is a ParamType=choice or ParamType=permutation (map key=value, value=label)
	 * @return the choiceValues
	 */
	public Map<String,String> getChoiceValues();

	/**
	 * Get parameter that contains discovery source choices, if any (applies ONLY to parameters for discovery connections)
	 * 
	 * @return the discoveryOf
	 */
	public String getDiscoveryOf();
	
}
