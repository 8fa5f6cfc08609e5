/*
 * Unit-test application type that fills the inherited java, path and classpath settings from JVM
 * system properties sharing one key prefix. It ignores the props map and services it is given.
 * Building the process is left unchanged to SimpleApplicationType.
 */
package com.sybase.esp.cluster.test;

import com.sybase.esp.cluster.Services;

import java.util.Map;

public class UnitTestApplicationType extends SimpleApplicationType
{
    static private String s_key_base             = "com.sybase.esp.cluster.test.junit.UnitTestApplicationType.";
    static private String s_key_java             = s_key_base + "JAVA";
    static private String s_key_path             = s_key_base + "PATH";
    static private String s_key_classpath        = s_key_base + "CLASSPATH";
    
	/**
	 * This always returns true. Any of the three properties left unset stores null in its field,
	 * replacing whatever value was there before.
	 */
	@Override
	public boolean initialize(Map<String, Object> props, Services services)
	{
	    // Get system property overrides
	    m_java = System.getProperty(UnitTestApplicationType.s_key_java);
	    m_path = System.getProperty(UnitTestApplicationType.s_key_path);
	    m_classpath = System.getProperty(UnitTestApplicationType.s_key_classpath);
        return true;
	}
	
    @Override
    public ProcessBuilder factoryProcessBuilder(Map<String, Object> map)
    {
        return super.factoryProcessBuilder(map);
    }
}
