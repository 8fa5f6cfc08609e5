/*
 * Identifies a server connection by its url and credential type and data, so that equal keys can
 * be found in hash-based maps; a null field matches only another null field.
 */
package com.sybase.esp.wsp.rest.resource.common;

import java.util.Locale;

/**
 * Key of a server connection: the url (compared case-insensitively) and the credentials
 */
public class ServerKey {

	String url;
	String credData;
	String credType;

	/**
	 * The arguments come in the order url, credType, credData, which is not the order of the
	 * fields.
	 */
	public ServerKey(String url, String credType, String credData) {
		this.url = url;
		this.credData = credData;
		this.credType = credType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.credData == null) ? 0 : this.credData.hashCode());
		result = prime * result + ((this.credType == null) ? 0 : this.credType.hashCode());
		// url is compared ignoring case in equals, so its hash must ignore case too
		result = prime * result + ((this.url == null) ? 0 : this.url.toLowerCase(Locale.ROOT).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means an instance of a subclass never equals a plain ServerKey.
		if (getClass() != obj.getClass())
			return false;
		ServerKey other = (ServerKey) obj;
		if (this.credData == null) {
			if (other.credData != null)
				return false;
		} else if (!this.credData.equals(other.credData))
			return false;
		if (this.credType == null) {
			if (other.credType != null)
				return false;
		} else if (!this.credType.equals(other.credType))
			return false;
		// Differing case alone, as in "HOST:9786" and "host:9786", still counts as equal.
		if (this.url == null) {
			if (other.url != null)
				return false;
		} else if (!this.url.equalsIgnoreCase(other.url))
			return false;
		return true;
	}

}
