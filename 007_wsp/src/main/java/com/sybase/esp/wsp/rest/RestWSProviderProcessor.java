/*
 * Loads plug-in resources named in resources.xml in the working directory and dispatches POST
 * requests to them. During init(), each Resource element's Name, JarName and ClassName are read
 * and checked. The class is then loaded from <JarName>.jar through its own URLClassLoader, checked
 * against IResource, instantiated and stored by name; after that, each resource's initialiser
 * runs. In run(), the URI segments are matched against those names from the end backwards. The
 * matching resource's formatter turns the request into ResourceData, and its publisher sends that
 * with the one shared ConnectionHandler. init() must complete before run() or getResourceType() is
 * called, since both use the map it builds.
 */
package com.sybase.esp.wsp.rest;

import com.sybase.esp.wsp.rest.resource.IInitialzer;
import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.rest.resource.ResourceData;
import com.sybase.esp.wsp.rest.resource.common.ConnectionHandler;
import com.sybase.esp.wsp.socket.rest.ProjectsResource;
import com.sybase.esp.wsp.socket.rest.WebSocketProviderResource;
import com.sybase.esp.wsp.socket.rest.WorkspacesResource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.cli.MissingArgumentException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RestWSProviderProcessor {

	/**
	 * Created once in init() and passed to every publisher call, so all resources and requests
	 * share it.
	 */
	protected ConnectionHandler connectionHandler;
    public static final String IRESOURCE_CLASS_NAME = "com.sybase.esp.wsp.rest.resource.IResource";
    public static final String USER_DIR = "user.dir";

    /**
     * The leading slash is joined directly to user.dir, while jar paths use File.separator.
     */
    public static final String RESOURCE_FILE_NAME = "/resources.xml";
    public static final String RESOURCE_ELEMENT = "Resource";
    public static final String JAR_EXTENSION = ".jar";

    /**
     * The constant names are used as the XML child tag names, so renaming a constant changes which
     * tags are read.
     */
    private enum RESOURCE_PARAMS{

    	Name,
    	JarName,
    	ClassName
    }
    /**
     * Keyed by the Name from resources.xml. A later entry with the same name replaces an earlier
     * one.
     */
    private HashMap<String,IResource> resourcesMap;

    public void init() throws Exception {
		connectionHandler = new ConnectionHandler();
		
		//init plugins
		setResourceMap();
		// Runs only after every resource has loaded, so an initialiser never runs when any jar or
		// class failed.
		InitializeResources();
    }
    
    private void InitializeResources() throws Exception{
    	
    	// HashMap iteration order is unspecified, so initialisers must not depend on each other's
    	// order.
    	Collection<IResource> it = resourcesMap.values();
    	
    	
    	for (IResource r : it){
    		IInitialzer i = r.getInitialzer();
    		if(i != null){
    			i.init();
    		}
    	}
    }
    
    private void setResourceMap() throws Exception {
    	
    	resourcesMap = new HashMap<>();
    	loadResourceInstances(getResourceTypesFromFile());
	}

    /**
     * Loads resources instances
     * @param resourcesDetails list of resource details
     * @throws Exception
     */
	private void loadResourceInstances(List<ResourceDetails> resourcesDetails) throws Exception {
	
		URLClassLoader classLoader = null;
		Class<?> clazz=null;
		IResource resource = null;
		
		String userDir = System.getProperty(USER_DIR);
		
		for (ResourceDetails details : resourcesDetails) {
			// The file is looked up as user.dir plus separator plus JarName plus ".jar". For
			// JarName "projects", that is "<user.dir>/projects.jar".
			File jarFile = new File(userDir + File.separator + details.jar + JAR_EXTENSION);
            if (!jarFile.exists()){
            	throw new Exception("Missing resource: " +jarFile.getPath());
            }
			
        	URL jarUrl = jarFile.toURI().toURL();
        	
        	URL [] jarUrls = {jarUrl};
        	// Each jar gets its own loader, with this class's loader as parent. Classes in
        	// separate jars therefore cannot see each other, but they resolve IResource through
        	// the parent.
        	classLoader = new URLClassLoader(jarUrls,getClass().getClassLoader());
        	
			clazz = classLoader.loadClass(details.className);
				
			//validate resource interface
			if (!Class.forName(IRESOURCE_CLASS_NAME).isAssignableFrom(clazz)){
				throw new Exception("Resource interface is not implemented: " + details.name);
			}
			
			Class<? extends IResource> newResource = (Class<? extends IResource>) clazz;
			
			//instantiate resource
			try {
				// Needs an accessible no-argument constructor. Any failure here is replaced by a
				// message naming the resource.
				resource = newResource.newInstance();
			} catch (Exception e) {
				throw new Exception("Failed to create resource: " + details.name);
			}
			
			resourcesMap.put(details.name, resource);
		}
	}

	/**
	 * Scans segments from the start against three fixed names and returns a new instance of the
	 * first match, so "/x/workspaces/projects" yields a ProjectsResource. It returns null when
	 * none match.
	 */
	public IResource getResource(String requestUri) {
		String[] requestAttribute = requestUri.split("/");

		for (int i = 0; i < requestAttribute.length; i++) {
			if (requestAttribute[i].equals("projects")) {
				return new ProjectsResource();
			} else if (requestAttribute[i].equals("workspaces")) {
				return new WorkspacesResource();
			} else if (requestAttribute[i].equals("websocketprovider")) {
				return new WebSocketProviderResource();
			}
		}
		return null;
	}
	
	/**
	 * Validates resource fields
	 * @param index resource place 
	 * @param name resource name
	 * @param jarName resource jar name
	 * @param className resource class name
	 * @throws Exception when field is missing
	 */
	private void validateResourceFields(int index, String name,String jarName, String className) throws Exception{
		
		
		// isEmpty() rejects only zero-length text. A value of only spaces passes and goes on to
		// name a jar or class.
		if (name.isEmpty()){
			throw new Exception("Resources.xml: missing resource name");
		}
		
		if (jarName.isEmpty()){
			throw new Exception("Resources.xml: missing jar name");
		}
		
		if (className.isEmpty()){
			throw new Exception("Resources.xml: missing class name");
		}
		

	}
	
	
	
	/**
	 * Extracts resource types using xml file
	 * @return List of resource details
	 * @throws Exception
	 */
	private List<ResourceDetails> getResourceTypesFromFile() throws Exception {
		
		List<ResourceDetails> resourceTypes = new ArrayList<>();

		
		String userDir = System.getProperty(USER_DIR);
		
		File resourceFile = new File(userDir + RESOURCE_FILE_NAME);
		
		if(!resourceFile.exists()){
			throw new Exception("Missing resources.xml in: " + userDir);
		}
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		Document doc = null;
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		
		try {
			doc = dBuilder.parse(resourceFile);
		} catch (SAXException e) {
			// Both parse failures become the same message, and the underlying cause is not carried
			// on.
			throw new Exception("Failed parsing resources.xml");
		} catch (IOException e) {
			throw new Exception("Failed parsing resources.xml");
		}
		
		doc.getDocumentElement().normalize();
		
		NodeList nList = doc.getElementsByTagName(RESOURCE_ELEMENT);
		int length = nList.getLength();
		
		// A file without any Resource element is an error, so at least one resource is always
		// configured after init().
		if (length == 0 ){
			throw new Exception("Missing resource in resources.xml");
		}
 		
		for (int temp = 0; temp < length; temp++){
			Node nNode = nList.item(temp);
			
			
			 
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				 
				Element eElement = (Element) nNode;
				 
				String name;
				try
				{
				 // item(0) returns null when the child tag is absent. The resulting
				 // NullPointerException is turned into a message naming the missing field. When
				 // the tag appears more than once, only the first is used.
				 name = eElement.getElementsByTagName(RESOURCE_PARAMS.Name.name()).item(0).getTextContent();
				}
				catch(NullPointerException ex){
					throw new Exception("Resources.xml: missing resource name");
				}
				String jarName;
				
				try
				{
				 jarName = eElement.getElementsByTagName(RESOURCE_PARAMS.JarName.name()).item(0).getTextContent();
				} catch(NullPointerException ex){
					throw new Exception("Resources.xml: missing jar name");
					
				}
				 String className;
				 
				 try
				 {
					 className = eElement.getElementsByTagName(RESOURCE_PARAMS.ClassName.name()).item(0).getTextContent();
				 } catch(NullPointerException ex){
						throw new Exception("Resources.xml: missing class name");
						
					}
				 
				 
				 validateResourceFields(temp,name,jarName,className);
				 
				 
				 
				 // The constructor takes the jar first, then the name, then the class name.
				 ResourceDetails rd = new ResourceDetails(jarName,name,className);
				 resourceTypes.add(rd);
				 
	
			}
		}
		 
		return resourceTypes;
	}


	public String run(final HttpServletRequest request) throws Exception {
		String resourceAsString = request.getRequestURI().toString();
		IResource resourceType = this.getResourceType(resourceAsString);

		// The formatter turns the request into ResourceData, and the publisher sends that data
		// through the shared connection handler. Its returned string becomes the response body.
		ResourceData resourceData = resourceType.getFormatter().format(request);
		String resultXML = resourceType.getPublisher().publish(resourceData, connectionHandler);
		return resultXML;
	}

	public IResource getResourceType(String requestUri) throws MissingArgumentException {
		String[] requestAttribute = requestUri.split("/");
		IResource resourceType;
		// Segments are scanned from the last one down to index 1. Index 0 is the empty piece
		// before a leading slash. For "/espws/restservice/projects" the split is ["", "espws",
		// "restservice", "projects"], so "projects" is checked first, and the last segment
		// matching a configured name wins.
		for(int i = requestAttribute.length - 1; i > 0; i-- ){
			if(this.resourcesMap.containsKey(requestAttribute[i])){
				resourceType = (IResource)this.resourcesMap.get(requestAttribute[i]);
			return resourceType;
			}
		}

		// Reached when no segment names a loaded resource, and doPost turns it into a 400
		// response.
		throw new MissingArgumentException("Unidentified resource");
	}

}
