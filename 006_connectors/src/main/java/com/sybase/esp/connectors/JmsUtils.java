/*
 * Builds a JNDI InitialContext from a context factory class name and a provider URL, and returns
 * whatever the context binds under the lookup name, cast to a JMS ConnectionFactory. A failed
 * lookup or cast reaches the caller as an exception.
 */
package com.sybase.esp.connectors;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

public class JmsUtils {
	
	public static ConnectionFactory getConnectionFactory(String lookupName, String icFactory, String jndiProviderUrl) throws Exception{
		try {		
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();					
			// The current thread's context class loader is set to the system loader before the
			// context is built, and it stays set after the call returns.
			Thread.currentThread().setContextClassLoader(classLoader);	
            Properties properties = new Properties();
            properties.setProperty(Context.INITIAL_CONTEXT_FACTORY, icFactory);
            properties.setProperty(Context.PROVIDER_URL, jndiProviderUrl);
            return (ConnectionFactory) new InitialContext(properties).lookup(lookupName);
		}
		catch (Exception e) {		
			throw e;
		}	
	}
}
