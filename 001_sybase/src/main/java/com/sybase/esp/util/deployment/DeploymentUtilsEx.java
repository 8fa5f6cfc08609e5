/*
 * Reads a deployment XML file in which Options and Instances sit directly under the root element,
 * and fills a ServerController.ApplicationConfig from it. Options are checked and added first,
 * then each instance is built from its affinities and optional failover block and added.
 * getApplicationType reads one attribute from the same layout, and main runs parseDeployment once
 * against a fixed file.
 */
package com.sybase.esp.util.deployment;

import com.sybase.esp.sdk.ServerController;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.SubnodeConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class DeploymentUtilsEx {
	public static String getApplicationType(File deployFile) throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration(deployFile);
		// With several Instance elements this yields the first one's type; with none it returns
		// null.
		String type = config.getString("Instances.Instance[@type]");
		return type;
	}
	
	/**
	 * Parse the deployment file and fill the ApplicationConfig object used to create the application and instances.
	 * @param appConfig - ApplicationConfig output object from the deployment file.
	 * @param deployFile - The to-be-parsed deployment file.
	 * @throws ConfigurationException Any errors while parsing the deployment file is indicated by this exception.
	 */
	public static void parseDeployment(ServerController.ApplicationConfig appConfig, File deployFile) throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration(deployFile);
		
		// Keys start at the root element's children, so Option elements sit under a top-level
		// Options; a missing or empty name or value aborts the parse after earlier options were
		// already added.
		List options = config.configurationsAt("Options.Option");
		if(null != options) {
			Iterator it = options.iterator();
			while(it.hasNext()) {
				HierarchicalConfiguration option = (HierarchicalConfiguration) it.next();
				String name = option.getString("[@name]");
				String value = option.getString("[@value]");
				if((null == name) || (null == value))
					throw new ConfigurationException("invalid option entry");
				if((name.length() == 0) || (value.length() == 0))
					throw new ConfigurationException("invalid option entry");
				appConfig.addOption(name, value);
			}
		}
		
		List instances = config.configurationsAt("Instances.Instance");
		if(null != instances) {
			Iterator instanceIt = instances.iterator();
			while(instanceIt.hasNext()) {
				HierarchicalConfiguration instances1 = (HierarchicalConfiguration) instanceIt.next();
				// Unnamed instances get the name "default".
				String instanceName = instances1.getString("[@name]", "default");
				ServerController.InstanceConfig instanceConfig = ServerController.InstanceConfig.newInstance(instanceName);
				
				List affinitys = instances1.configurationsAt("Affinities.Affinity");
				if(null != affinitys) {
					Iterator affinityIt = affinitys.iterator();
					while(affinityIt.hasNext()) {
						HierarchicalConfiguration afinity = (HierarchicalConfiguration) affinityIt.next();
						String interfacename = afinity.getString("[@value]");
						String objectType = afinity.getString("[@type]");
						String positive = afinity.getString("[@charge]");
						String required = afinity.getString("[@strength]");
						// Only the value attribute is checked; the other three may be null and are
						// passed as type, charge, strength, value.
						if((null == interfacename) || (interfacename.length() == 0))
							throw new ConfigurationException("invalid affinity value");
						instanceConfig.addAffinity(objectType, positive, required, interfacename);
					}
				}
				
				// configurationAt throws unless exactly one node matches, so the isEmpty guard
				// makes an absent Failover mean no failover.
				SubnodeConfiguration subConfig1 = instances1.configurationsAt("Failover").isEmpty() ? null : instances1.configurationAt("Failover");
				if((null != subConfig1)) {
					// Once Failover exists, a missing enable, FailureInterval or
					// FailuresPerInterval makes these getters throw.
					if(subConfig1.getBoolean("[@enable]")) {
						int failureInterval = subConfig1.getInt("FailureInterval");
						// Arguments are count then interval, so FailuresPerInterval 3 and
						// FailureInterval 60 give setFailover(3, 60).
						instanceConfig.setFailover(subConfig1.getInt("FailuresPerInterval"), failureInterval);
					}
				}
				
				// An instance whose parsing throws is never added.
				appConfig.addInstance(instanceConfig);
			}
		}
		
	}
	
	public static void main(String[] args) {
		ServerController.ApplicationConfig appConfig = ServerController.ApplicationConfig.newInstance("1", "2", "adapter");
		File deploymentFile = new File("d:\\adr.xml");
		
		try {
			// A ConfigurationException from parsing is caught and dropped, so main returns
			// normally whether or not the file parsed.
			DeploymentUtilsEx.parseDeployment(appConfig, deploymentFile);
		}
		catch (ConfigurationException e) {			
		}
	}
}
