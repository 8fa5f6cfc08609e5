/*
 * Map key for a project within a server, made of a project name and a workspace name compared
 * without regard to case. hashCode and equals follow the same rule, so "Proj"/"ws" and "PROJ"/"WS"
 * find the same entry. Either name may be null, and null only equals null.
 */
package com.sybase.esp.wsp.rest.resource.common;

public class ProjectInServerKey {

	String projectName;
	String workspaceName;

	public ProjectInServerKey(String _projectName, String _workspaceName) {
		super();
		this.projectName = _projectName;
		this.workspaceName = _workspaceName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((projectName == null) ? 0 : caseInsensitiveHash(projectName));
		result = prime * result + ((workspaceName == null) ? 0 : caseInsensitiveHash(workspaceName));
		return result;
	}

	/**
	 * Hashes code point by code point after upper-casing and then lower-casing each one, the same
	 * folding that equalsIgnoreCase applies. Strings that are equal ignoring case therefore hash
	 * alike, and charCount steps over surrogate pairs.
	 */
	static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length();) {
			int cp = s.codePointAt(i);
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProjectInServerKey other = (ProjectInServerKey) obj;
		if (projectName == null) {
			if (other.projectName != null)
				return false;
		} else if (!projectName.equalsIgnoreCase(other.projectName))
			return false;

		if (workspaceName == null) {
			if (other.workspaceName != null)
				return false;
		} else if (!workspaceName.equalsIgnoreCase(other.workspaceName))
			return false;
		return true;
	}
}
