package com.sybase.esp.sdk;

import com.sybase.esp.sdk.exception.InvalidUriException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection URI object. An connection URI has the following format:
 * 
 * esp(s)://server/{(optional)workspace/{(optional)project/{optional) stream}}}
 * 
 */
public final class Uri {

	/**
	 * Enumeration of the various URI types.
	 */
	public enum UriType {
		SERVER {
			@Override
			public String asString(Uri uri) {
				StringBuilder builder = new StringBuilder();
				builder.append(uri.m_protocol).append("://")
						.append(uri.m_server);
				return builder.toString();
			}

		},
		WORKSPACE {
			@Override
			public String asString(Uri uri) {
				StringBuilder builder = new StringBuilder();
				builder.append(uri.m_protocol).append("://")
						.append(uri.m_server).append('/')
						.append(uri.m_workspace);
				return builder.toString();
			}

		},
		PROJECT {
			@Override
			public String asString(Uri uri) {
				StringBuilder builder = new StringBuilder();
				builder.append(uri.m_protocol).append("://")
						.append(uri.m_server).append('/')
						.append(uri.m_workspace).append('/').append(uri.m_project);
				return builder.toString();
			}

		},
		STREAM {
			@Override
			public String asString(Uri uri) {
				StringBuilder builder = new StringBuilder();
				builder.append(uri.m_protocol).append("://")
						.append(uri.m_server).append('/')
						.append(uri.m_workspace).append('/').append(uri.m_project)
						.append('/').append(uri.m_stream);
				return builder.toString();
			}

		};
		/**
		 * Fallback for constants that do not override it; every constant here overrides, so it is
		 * never reached through toString.
		 */
		public String asString(Uri uri) {
			return "";
		}
	}

	final UriType m_type;
	String m_server;
	String m_project;
	String m_workspace;
	String m_stream;
	String m_protocol;
	String[] m_managers;

	/**
	 * Get the Uri type. A Uri can be one of the following type:
	 * SERVER, WORKSPACE, PROJECT, or STREAM.
	 * 
	 * @return UriType of the Uri.
	 */
	public UriType getType() {
		return m_type;
	}

	/**
	 * Get the server component of the Uri.
	 * 
	 * @return server component of the Uri.
	 */
	public String getServerName() {
		return m_server;
	}
	
	/**
	 * Gets the manager server addresses, taken from the server component
	 * split on ';'.
	 * @return manager server addresses.
	 */
	public String[] getManagers() {
		return m_managers;
	}

	/**
	 * Get the workspace component of the Uri.
	 * 
	 * @return workspace component of the Uri.
	 */
	public String getWorkspaceName() {
		return m_workspace;
	}

	/**
	 * Get the project component of the Uri.
	 * 
	 * @return project component of the Uri.
	 */
	public String getProjectName() {
		return m_project;
	}

	/**
	 * Get the stream component of the Uri.
	 * 
	 * @return stream component of the Uri.
	 */
	public String getStreamName() {
		return m_stream;
	}
	
	/**
	 * Determines if the connection should use secure sockets or not.
	 * 
	 * @return True if has been setup to use secure sockets, otherwise,
	 * false.
	 */
	public boolean isSSL() {
		// Only the exact protocol "esps" counts as secure.
		return ("esps".compareTo(m_protocol) == 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return m_type.asString(this);
	}
	
	/**
	 * Each manager entry becomes an http or https URL depending on the protocol; entries that
	 * cannot form a URL are dropped and duplicates collapse, so the result may be shorter than
	 * getManagers() and its order is not kept.
	 */
	public URL[] getManagerUrls() {
		Set<URL> list = new HashSet<URL>();
		URL url;
		for (String url_str : m_managers) {
			try {
				if (isSSL()) {
					url = new URL("https://" + url_str);
				} else {
					url = new URL("http://" + url_str);
				}
				list.add(url);
			} catch (MalformedURLException e) {
				// Ignore the exception
			}
		}
		
		return list.toArray(new URL[0]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The type and managers are left out here and in equals, so two Uris with the same
		// components but different types compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((m_project == null) ? 0 : m_project.hashCode());
		result = prime * result
				+ ((m_protocol == null) ? 0 : m_protocol.hashCode());
		result = prime * result + ((m_server == null) ? 0 : m_server.hashCode());
		result = prime * result + ((m_stream == null) ? 0 : m_stream.hashCode());
		result = prime * result
				+ ((m_workspace == null) ? 0 : m_workspace.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Uri other = (Uri) obj;
		if (m_project == null) {
			if (other.m_project != null)
				return false;
		} else if (!m_project.equals(other.m_project))
			return false;
		if (m_protocol == null) {
			if (other.m_protocol != null)
				return false;
		} else if (!m_protocol.equals(other.m_protocol))
			return false;
		if (m_server == null) {
			if (other.m_server != null)
				return false;
		} else if (!m_server.equals(other.m_server))
			return false;
		if (m_stream == null) {
			if (other.m_stream != null)
				return false;
		} else if (!m_stream.equals(other.m_stream))
			return false;
		if (m_workspace == null) {
			if (other.m_workspace != null)
				return false;
		} else if (!m_workspace.equals(other.m_workspace))
			return false;
		return true;
	}

	/**
	 * Private constructor
	 * @param builder Builder used to store the components of the uri.
	 */
	private Uri(Builder builder) {
		m_type = builder.uriType;
		m_server = builder.server;
		m_workspace = builder.workspace;
		m_project = builder.project;
		m_stream = builder.stream;
		m_protocol = builder.protocol;
		// Managers are always derived from the server string, so "h1:30011;h2:30011" yields two
		// entries; a server without ';' yields a one-element array.
		m_managers = m_server.split(";");
	}

	public static final class Builder {

		/**
		 * Each server entry needs a word character, then at least one more of word, '-' or '.',
		 * then ':' and digits; several entries are joined by ';'. A single-character host fails to
		 * match.
		 */
		private static final Pattern m_serverUriPattern = Pattern.compile("(esps?)://(\\w[-\\.\\w]+\\:\\d+(;\\w[-\\.\\w]+\\:\\d+)*)");
		private static final Pattern m_workspaceUriPattern = Pattern.compile("(esps?)://(\\w[-\\.\\w]+\\:\\d+(;\\w[-\\.\\w]+\\:\\d+)*)/(\\w+)");
		/**
		 * Workspace and project may be empty here, unlike the workspace pattern which needs at
		 * least one word character; the project may also hold '.' and ':'.
		 */
		private static final Pattern m_projectUriPattern = Pattern.compile("(esps?)://(\\w[-\\.\\w]+\\:\\d+(;\\w[-\\.\\w]+\\:\\d+)*)/(\\w*)/([\\.\\:\\w]*)");
		private static final Pattern m_streamUriPattern =	Pattern.compile("(esps?)://(\\w[-\\.\\w]+\\:\\d+(;\\w[-\\.\\w]+\\:\\d+)*)/(\\w*)/([\\.\\:\\w]*)/(\\w*)");

		private UriType uriType;
		private String server = null;
		private String workspace = null;
		private String project = null;
		private String stream = null;
		/**
		 * Protocol defaults to "esp" unless setSSL or a parsed string changes it.
		 */
		private String protocol = "esp";
		private List<String> m_managers = new LinkedList<String>();
		
		/**
		 * Constructor allowing the user to explicitly set the type of Uri they
		 * are building. The additional components will be set individually
		 * using the different builder methods.
		 * 
		 * @param uriType
		 *            UriType of the actual Uri
		 */
		public Builder(UriType uriType) {
			this.uriType = uriType;
		}

		/**
		 * Constructor that parses the passed string as a URI and sets the URI
		 * builder fields only if the string is proper format. The accepted
		 * formats are:
		 * <ul>
		 * <li>esp(s)://server</li>
		 * <li>esp(s)://server/workspace</li>
		 * <li>esp(s)://server/workspace/project</li>
		 * <li>esp(s)://server/workspace/project/stream</li>
		 * </ul>
		 * 
		 * Portions of the string can be ommited from the end of the string if
		 * the representation does not make use of that element. For example,if
		 * the representation was only interested in the connecting to a server
		 * only, then a valid string will be of the following form:<br>
		 * <ul>
		 * <li>esp(s)://server in which the workspace, project, and stream are
		 * represented a null values.</li>
		 * </ul>
		 * 
		 * @param uri
		 *            Uri string used to update the elements of the Uri builder.
		 * @throws InvalidUriException
		 *             if the uri string is not in the correct format.
		 */
		public Builder(String uri) {
			// Stream is tried first, then project, workspace and server, so the longest form wins;
			// the project pattern also matches part of a stream string only through full-string
			// matching, which is why the order matters.
			if (uri.matches(m_streamUriPattern.pattern())) {
				Matcher matcher = m_streamUriPattern.matcher(uri);
				if (matcher.matches()) {
					protocol = matcher.group(1);
					server = matcher.group(2);
					// Workspace and project are lower-cased, but the stream and server keep their
					// case, so equals treats "A" and "a" as different streams.
					workspace = matcher.group(4);
					workspace = workspace.toLowerCase();
					project = matcher.group(5);
					project = project.toLowerCase();
					stream = matcher.group(6);
					this.uriType = UriType.STREAM;
				}
			} else if (uri.matches(m_projectUriPattern.pattern())) {
				Matcher matcher = m_projectUriPattern.matcher(uri);
				if (matcher.matches()) {
					protocol = matcher.group(1);
					server = matcher.group(2);
					workspace = matcher.group(4);
					workspace = workspace.toLowerCase();
					project = matcher.group(5);
					project = project.toLowerCase();
					this.uriType = UriType.PROJECT;
				}
			} else if (uri.matches(m_workspaceUriPattern.pattern())) {
				Matcher matcher = m_workspaceUriPattern.matcher(uri);
				if (matcher.matches()) {
					protocol = matcher.group(1);
					server = matcher.group(2);
					workspace = matcher.group(4);
					workspace = workspace.toLowerCase();
					this.uriType = UriType.WORKSPACE;
				}
			} else if (uri.matches(m_serverUriPattern.pattern())) {
				Matcher match = m_serverUriPattern.matcher(uri);
				if (match.matches()) {
					protocol = match.group(1);
					server = match.group(2);
					this.uriType = UriType.SERVER;
				}
			} else {
				// Only a string matching none of the four patterns throws; a match always fills
				// the builder, so the inner matches() checks cannot fail.
				throw new InvalidUriException(uri);
			}
		}

		/**
		 * Sets the server portion of the Uri.
		 * 
		 * @param server
		 *            hostname or ip address.
		 * @return Reference to itself.
		 */
		public Builder setServer(String server) {
			this.server = server;
			return this;
		}
		
		/**
		 * Add a manager URL 
		 * @param host
		 * @param port
		 */
		public Builder setManager(String host, int port) {
			// Entries are kept in insertion order and joined with ';' in create, e.g. ("h", 1)
			// then ("k", 2) gives "h:1;k:2".
			m_managers.add(host + ":" + port);
			return this;
		}

		/**
		 * Sets the workspace portion of the Uri.
		 * 
		 * @param name
		 *            of the workspace.
		 * @return Reference to itself.
		 */
		public Builder setWorkspace(String name) {
			// Names are stored lower-case to match what the string constructor produces; a null
			// name throws NullPointerException.
			this.workspace = name.toLowerCase();
			return this;
		}

		/**
		 * Sets the project portion of the Uri.
		 * 
		 * @param name
		 *            of the project.
		 * @return Reference to itself.
		 */
		public Builder setProject(String name) {
			this.project = name.toLowerCase();
			return this;
		}

		/**
		 * Sets the stream portion of the Uri.
		 * 
		 * @param stream
		 *            If of the stream.
		 * @return Reference to itself.
		 */
		public Builder setStream(String stream) {
			this.stream = stream;
			return this;
		}

		/**
		 * Set the protocol used while connecting to the server. 
		 * @param ssl If True, esps protocol will be used otherwise
		 * it will did esp protocol.
		 * @return Reference to iteself.
		 */
		public Builder setSSL(boolean ssl) {
			if (ssl) {
				this.protocol = "esps";
			} else {
				this.protocol = "esp";
			}
			return this;
		}

		/**
		 * Create and instance of the URI based on the components represented in
		 * the builder.
		 * 
		 * @return validated Uri object.
		 * @throws IllegalStateException
		 *             if a required component is null or empty.
		 */
		public Uri create() {
			// Managers added through setManager replace any server set by setServer or parsed from
			// the string, joined with ';' so the Uri constructor can split them back.
			if (m_managers.size() > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append(m_managers.get(0));
				for (int i = 1; i < m_managers.size(); i++) {
					builder.append(';').append(m_managers.get(i));
				}
				server = builder.toString();
			}
			// Validation runs after the manager join, so a builder with only setManager calls
			// still passes the server check.
			validateComponents();
			return new Uri(this);
		}

		/**
		 * Validate the values of the URI builder.
		 * 
		 * @throws IllegalStateException
		 *             if any to the of the member fields are null or empty
		 */
		void validateComponents() {
			// Checks stop at the component the Uri type needs, so a SERVER Uri may leave
			// workspace, project and stream null.
			if (null == server || server.length() == 0) {
				throw new IllegalStateException(
						"Server cannot be null or empty");
			} else if (this.uriType == UriType.SERVER) {
				return;
			} else if (null == workspace || workspace.length() == 0) {
				throw new IllegalStateException(
						"Workspace cannot be null or empty");
				
			} else if (this.uriType == UriType.WORKSPACE) {
				return;
			} else if (null == project || project.length() == 0) {
				throw new IllegalStateException(
						"Project cannot be null or empty");
			} else if (this.uriType == UriType.PROJECT) {
				return;
			} else if (null == stream || stream.length() == 0) {
				throw new IllegalStateException(
						"Stream cannot be null or empty");
			}
		}
	}
}
