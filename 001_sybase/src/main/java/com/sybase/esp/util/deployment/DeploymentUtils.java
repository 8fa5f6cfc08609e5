/*
 * Reads a deployment XML file with Commons Configuration and copies what it finds into a
 * ServerController.ApplicationConfig. isHa reads one boolean attribute, while parseDeployment
 * reads the options and then each instance. For each instance it builds an InstanceConfig from the
 * instance's affinities and optional failover block before adding it to the application config.
 * Each method loads the file afresh, so they share no state and can be called in any order.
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

public class DeploymentUtils {
	public static boolean isHa(File deployFile) throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration(deployFile);
		
		// A missing attribute yields false; keys resolve below the root element, so Project sits
		// under a Deployment child of the root.
		boolean ha = config.getBoolean("Deployment.Project[@ha]", false);
		return ha;
	}
	
	/**
	 * Parse the deployment file and fill the ApplicationConfig object used to create the application and instances.
	 * @param appConfig - ApplicationConfig output object from the deployment file.
	 * @param deployFile - The to-be-parsed deployment file.
	 * @throws ConfigurationException Any errors while parsing the deployment file is indicated by this exception.
	 */
	public static void parseDeployment(ServerController.ApplicationConfig appConfig, File deployFile) throws ConfigurationException {
		XMLConfiguration config = new XMLConfiguration(deployFile);
		
		// Each option is checked and added before the next is read, so an invalid entry aborts the
		// parse with earlier options already in appConfig; name="a" value="1" becomes
		// addOption("a", "1").
		List options = config.configurationsAt("Deployment.Project.Options.Option");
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
		
		List instances = config.configurationsAt("Deployment.Project.Instances.Instance");
		if(null != instances) {
			Iterator instanceIt = instances.iterator();
			while(instanceIt.hasNext()) {
				HierarchicalConfiguration instances1 = (HierarchicalConfiguration) instanceIt.next();
				// An Instance without a name attribute is registered as "default".
				String instanceName = instances1.getString("[@name]", "default");
				ServerController.InstanceConfig instanceConfig = ServerController.InstanceConfig.newInstance(instanceName);
				
				List affinitys = instances1.configurationsAt("Affinities.Affinity");
				if(null != affinitys) {
					Iterator affinityIt = affinitys.iterator();
					while(affinityIt.hasNext()) {
						HierarchicalConfiguration afinity = (HierarchicalConfiguration) affinityIt.next();
						// Only the value attribute is required; type, charge and strength may be
						// absent and then go through as null, in the order type, charge, strength,
						// value.
						String interfacename = afinity.getString("[@value]");
						String objectType = afinity.getString("[@type]");
						String positive = afinity.getString("[@charge]");
						String required = afinity.getString("[@strength]");
						if((null == interfacename) || (interfacename.length() == 0))
							throw new ConfigurationException("invalid affinity value");
						instanceConfig.addAffinity(objectType, positive, required, interfacename);
					}
				}
				
				// configurationAt needs exactly one match, so the isEmpty test turns a missing
				// Failover into null instead of an exception.
				SubnodeConfiguration subConfig1 = instances1.configurationsAt("Failover").isEmpty() ? null : instances1.configurationAt("Failover");
				if((null != subConfig1)) {
					// With no default given, a Failover lacking enable, FailureInterval or
					// FailuresPerInterval makes these getters throw.
					if(subConfig1.getBoolean("[@enable]")) {
						int failureInterval = subConfig1.getInt("FailureInterval");
						// Count comes first, then interval: FailuresPerInterval 5 and
						// FailureInterval 120 give setFailover(5, 120).
						instanceConfig.setFailover(subConfig1.getInt("FailuresPerInterval"), failureInterval);
					}
				}
				
				// The instance is added only after its affinities and failover are read, so an
				// exception inside one instance leaves that instance out.
				appConfig.addInstance(instanceConfig);
			}
		}
		
	}
	
	public static void main(String[] args) {
	}
}
