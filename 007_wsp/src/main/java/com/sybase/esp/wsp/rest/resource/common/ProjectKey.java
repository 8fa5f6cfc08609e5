/*
 * Case-insensitive key for a project identified by project, workspace and server name. It reuses
 * ProjectInServerKey.caseInsensitiveHash so that hashCode agrees with equals, which compares all
 * three names with equalsIgnoreCase and treats two nulls as equal.
 */
package com.sybase.esp.wsp.rest.resource.common;

public class ProjectKey {
	String projectName;
	String workspaceName;
	String serverName;

	public ProjectKey(String projectName, String workspaceName, String serverName) {
		super();
		this.projectName = projectName;
		this.workspaceName = workspaceName;
		this.serverName = serverName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are mixed in project, server, workspace order. The order changes only the hash
		// value, not which keys count as equal.
		result = prime * result + ((projectName == null) ? 0 : ProjectInServerKey.caseInsensitiveHash(projectName));
		result = prime * result + ((serverName == null) ? 0 : ProjectInServerKey.caseInsensitiveHash(serverName));
		result = prime * result + ((workspaceName == null) ? 0 : ProjectInServerKey.caseInsensitiveHash(workspaceName));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProjectKey other = (ProjectKey) obj;
		if (projectName == null) {
			if (other.projectName != null)
				return false;
		} else if (!projectName.equalsIgnoreCase(other.projectName))
			return false;
		if (serverName == null) {
			if (other.serverName != null)
				return false;
		} else if (!serverName.equalsIgnoreCase(other.serverName))
			return false;
		if (workspaceName == null) {
			if (other.workspaceName != null)
				return false;
		} else if (!workspaceName.equalsIgnoreCase(other.workspaceName))
			return false;
		return true;
	}

}
