/*
 * Plugin for an application type that launches SimpleTestApplication as a separate JVM. initialize
 * must succeed first: it resolves the ESP home and an optional base directory, and
 * factoryProcessBuilder depends on them. factoryProcessBuilder then assembles the java command
 * line and a per-instance working directory. It also passes the session id and the first manager
 * address to the child through environment variables. Both methods log a message and return false
 * or null on the first problem they find.
 */
package com.sybase.esp.cluster.examples.applications;

import com.sybase.esp.cluster.ApplicationType;
import com.sybase.esp.cluster.Services;
import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.cluster.impl.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimpleTestApplicationPlugin implements ApplicationType {
	private static Logger LOGGER = Logger.getLogger(SimpleTestApplicationPlugin.class);
	private File m_espHome;
	private File m_baseDirectory;
	private String m_javaHome;
	private String m_classPath;
	public SimpleTestApplicationPlugin() {
		return;
	}
	@Override
	public boolean initialize(Map<String, Object> options, Services services) {
		// The first non-null source wins, in this order: the option "esp-home", then the option
		// "ESP_HOME", then the ESP_HOME environment variable; if all three are missing,
		// initialization fails.
		String espHome = Utils.getStringValue(options, "esp-home");
		if (espHome == null) {
			espHome = Utils.getStringValue(options, "ESP_HOME");
		}
		if (espHome == null) {
			espHome = Utils.trim(System.getenv("ESP_HOME"));
		}
		if (espHome == null) {
			Message._700167.warn(LOGGER);
			return false;
		}
		m_espHome = new File(espHome);
		// A JVM and class path of this build may be named by the options "java-home" and
		// "class-path"; without them the ESP home's bundled jre and jar are used.
		m_javaHome = Utils.getStringValue(options, "java-home");
		m_classPath = Utils.getStringValue(options, "class-path");
		String baseDirectory = Utils.getStringValue(options, "base-directory");
		// The base directory is optional; when given, it is created if absent and must then be a
		// readable, writable directory, with a distinct warning and a false return for each check
		// that fails.
		if (baseDirectory != null) {
			m_baseDirectory = new File(baseDirectory);
			if (!m_baseDirectory.exists() && !m_baseDirectory.mkdirs()) {
				Message._700168.warn(LOGGER);
				return false;
			}
			if (!m_baseDirectory.isDirectory()) {
				Message._700169.warn(LOGGER);
				return false;
			}
			if (!m_baseDirectory.canRead()) {
				Message._700170.warn(LOGGER);
				return false;
			}
			if (!m_baseDirectory.canWrite()) {
				Message._700171.warn(LOGGER);
				return false;
			}			
		}
		return true;
	}
	@Override
	public ProcessBuilder factoryProcessBuilder(Map<String, Object> options) {
		// The JVM comes from the ESP home's bundled jre unless the option "java-home" names one.
		File javaHome = m_javaHome != null ? new File(m_javaHome) : new File(m_espHome, "lib/jre");
		String javaExecutable = javaHome.getAbsolutePath() + "/bin/java";
		List<String> command = new ArrayList<String>();
		command.add(javaExecutable);
		command.add("-cp");
		command.add(m_classPath != null ? m_classPath : m_espHome.getAbsolutePath() + "/libj/esp_cluster.jar");
		command.add("com.sybase.esp.cluster.examples.applications.SimpleTestApplication");
		// The manager list must be present and non-empty, but only its first entry reaches the
		// child, as ESP_APPLICATION_PRIMARY_MANAGER.
		List<String> serverList = (List<String>) options.get("manager-list");
		if (serverList == null) {
			Message._700176.warn(LOGGER);
			return null;
		}
		if (serverList.size() == 0) {
			Message._700177.warn(LOGGER);
			return null;
		}
		String workspaceName = (String) options.get("workspace-name");
		String applicationName = (String) options.get("application-name");
		// The instance index must be present as an Integer; a missing value would throw a
		// NullPointerException at intValue.
		int index = ((Integer) options.get("application-instance-index")).intValue();
		// For example, workspace "ws", application "app" and index 2 give "ws.app.2", resolved
		// against m_baseDirectory if set, otherwise against this process's current directory.
		String subdirectory = workspaceName + "." + applicationName + "." + index;
		File workingDirectory = new File(subdirectory);
		if (m_baseDirectory != null) {
			workingDirectory = new File(m_baseDirectory, subdirectory);			
		}
		Message._700179.debug(LOGGER, workingDirectory.getAbsolutePath());
		// An existing directory is reused as is; mkdirs also creates any missing parent
		// directories.
		if (!workingDirectory.exists() && !workingDirectory.mkdirs()) {
			Message._700180.warn(LOGGER);
			return null;			
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(workingDirectory);
		builder.environment().put("ESP_HOME", m_espHome.getAbsolutePath());
		// SimpleTestApplication.main reads the session id and the primary manager from these
		// variables.
		builder.environment().put("ESP_APPLICATION_SESSION_ID", (String) options.get("application-session-id"));
		builder.environment().put("ESP_APPLICATION_INSTANCE_ID", (String) options.get("application-id"));
		builder.environment().put("ESP_APPLICATION_PRIMARY_MANAGER", serverList.get(0));
		return builder;
	}	 

}
