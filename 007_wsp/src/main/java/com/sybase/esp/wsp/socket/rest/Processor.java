/*
 * Turns a servlet request into the response text for Provider. init must run first, since it
 * creates the Handler that run depends on. run reads the request URI and returns the Handler's
 * reply, whatever the request holds.
 */
package com.sybase.esp.wsp.socket.rest;

import com.sybase.esp.wsp.rest.resource.IResource;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class Processor
{

    private enum RESOURCE_PARAMS
    {
        Name, JarName, ClassName
    };

    public static final String IRESOURCE_CLASS_NAME = "com.sybase.esp.wsp.rest.resource.IResource";
    public static final String USER_DIR = "user.dir";
    public static final String RESOURCE_FILE_NAME = "/resources.xml";
    public static final String RESOURCE_ELEMENT = "Resource";
    public static final String JAR_EXTENSION = ".jar";

    private HashMap<String, IResource> resourcesMap;

    /**
     * Null until init is called, so calling run before init throws NullPointerException.
     */
    Handler handler;
    
    public void init() throws Exception
    {
        handler = new Handler();
    }

    public String run(HttpServletRequest request) throws Exception
    {
        String path = null;
        String response = null;

        path = request.getRequestURI();

        response = handler.handle();       
        
        return response;
    }

}
