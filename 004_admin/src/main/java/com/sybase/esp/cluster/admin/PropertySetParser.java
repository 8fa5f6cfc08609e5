/*
 * Reads either a DataServices XML file or a Services XML file into a list of
 * ServerController.DataServiceConfig objects. Tags, attributes and values are checked against
 * fixed rules, and the first violation throws a ParserException carrying that node's line. One of
 * the two parse methods must run first, because setClusterDataServices, printall() and saveNewXML
 * all read the parsed list. setClusterDataServices then takes the services already on the cluster
 * and sorts each parsed service by case-insensitive name into an update (the cluster knows the
 * name) or a new config, which getUpdates and getConfigs return as arrays. saveNewXML writes the
 * parsed list back out in the DataServices layout, and the print methods dump services to standard
 * output.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Server.DataService.AttributeName;
import com.sybase.esp.sdk.Server.DataService.PropertyName;
import com.sybase.esp.sdk.Server.DataService.Property.Value;
import com.sybase.esp.sdk.Server.DataService.Property.ValueName;
import com.sybase.esp.sdk.ServerController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PropertySetParser {

	/**
	 * Carries the node's line text and a message in its own fields, and the text is read back
	 * through printMessege. For example, line "12" with message "bad tag" gives "Line:12:bad tag".
	 * As an inner class, each instance is tied to the enclosing parser.
	 */
	public class ParserException extends Exception {
		private static final long serialVersionUID = 1L;
		private String m_messege=null;
		private String m_lineNumber = null;
		ParserException(String lineNumber, String messege){
			m_messege=messege;
			m_lineNumber = lineNumber;
		}
		public String printMessege() {
			return "Line:" + m_lineNumber + ":" + m_messege;
		}
	}

	/**
	 * Counts the entries of s1 whose name equals, ignoring case, some name in s2, and returns true
	 * when that count reaches s1's size; values are ignored. Example: s1 = [name, type] and s2 =
	 * [Name] give found = 1, not 2, so the result is false. An empty s1 always passes.
	 */
	public boolean isSubSet(List<AttributeValue> s1,List<AttributeValue> s2){
		int found=0;
		for (AttributeValue av1:s1){
			for (AttributeValue av2:s2){
				if (av1.m_name.equalsIgnoreCase(av2.m_name)){
					found++;
					break;
				}
			}
		}
		if (found==s1.size()){
			return true;
		}

		return false;
	}
	/**
	 * Works as a lookup: it returns the value of the first entry in s2 whose name equals s1
	 * ignoring case, or null when no entry does.
	 */
	public String isSubSet(String s1,ArrayList<AttributeValue> s2){
		for (AttributeValue av2:s2){
			if (av2.m_name.equalsIgnoreCase(s1)){
				return av2.m_value;
			}
		}
		return null;
	}
	/**
	 * Services reported by the cluster, with null entries dropped; filled by
	 * setClusterDataServices.
	 */
	private ArrayList<Server.DataService> m_serverDataServiceList;
	/**
	 * Services built by the last parseDataServicesTag or parseServicesTag call, each a
	 * DataServiceConfig stored under its Server.DataService type. It stays null until one of those
	 * methods runs.
	 */
	private ArrayList<Server.DataService> m_parsedDataServiceList;

	/**
	 * Parsed services whose name the cluster already has; filled by compare.
	 */
	private ArrayList<ServerController.DataServiceUpdate> m_propertySetUpdateList;
	/**
	 * Parsed services whose name the cluster lacks; filled by compare.
	 */
	private ArrayList<ServerController.DataServiceConfig> m_propertySetConfigList;

	/**
	 * Copies the config list into an array, keeping the order in which compare added the entries.
	 * The list exists only after setClusterDataServices has run.
	 */
	public ServerController.DataServiceConfig[] getConfigs() {
		ServerController.DataServiceConfig[] dsArray= new ServerController.DataServiceConfig[m_propertySetConfigList.size()];
		int i=0;
		for (ServerController.DataServiceConfig dsu:m_propertySetConfigList){
			dsArray[i++]=dsu;
		}
		return dsArray;
	}
	/**
	 * Same as getConfigs, but for the update list.
	 */
	public ServerController.DataServiceUpdate[] getUpdates() {
		ServerController.DataServiceUpdate[] dsArray= new ServerController.DataServiceUpdate[m_propertySetUpdateList.size()];
		int i=0;
		for (ServerController.DataServiceUpdate dsu:m_propertySetUpdateList){
			dsArray[i++]=dsu;
		}
		return dsArray;
	}

	/**
	 * Starts fresh result lists on every call, so earlier results are dropped. A null array
	 * returns before compare runs, which leaves both result lists empty even when services were
	 * parsed. Otherwise compare runs against the non-null entries, and that needs the parsed list
	 * to exist.
	 */
	public void setClusterDataServices(Server.DataService[] dataServices) {
		m_propertySetConfigList=new ArrayList<ServerController.DataServiceConfig>();
		m_propertySetUpdateList=new ArrayList<ServerController.DataServiceUpdate>();
		m_serverDataServiceList=new ArrayList<Server.DataService>();
		if (dataServices==null){
			return;
		}
		for (Server.DataService ds:dataServices){
			if (ds==null){
				continue;
			}
			m_serverDataServiceList.add(ds);
		}

		compare();
	}

	/**
	 * For each parsed service, the inner loop stops at the first cluster service whose name
	 * matches ignoring case and records the parsed service as an update. The flag then skips the
	 * config branch and is reset for the next parsed service. Example: parsed [A, b] against
	 * cluster [B] gives config A and update b.
	 */
	private void compare(){
		// parsed services already on the cluster become updates, the rest become configs
		boolean isDataServiceAdded=false;
		for (Server.DataService parsedDS:m_parsedDataServiceList){
			for (Server.DataService clusterDS:m_serverDataServiceList){
				if (compareNames(parsedDS,clusterDS)){
					addDataServiceUpdate(parsedDS);
					isDataServiceAdded=true;
					break;
				}
			}
			if (isDataServiceAdded){
				isDataServiceAdded=false;
				continue;
			}
			addDataServiceConfig(parsedDS);

		}
	}

	/**
	 * Rebuilds a parsed service as a DataServiceUpdate carrying its name and version. It copies
	 * every attribute, and for each property the protected flag, the default value, then the node,
	 * OS name, OS family and OS type values in that order. Every value passes through
	 * getStringValue, so a list [a, b] arrives as the one string "|b|a|".
	 */
	@SuppressWarnings("unchecked")
	private void addDataServiceUpdate(Server.DataService ds){
		ServerController.DataServiceUpdate dsu = new ServerController.DataServiceUpdate(ds.getName(),ds.getVersion());
		// attribute
		Set<Server.DataService.AttributeName> keys = ds.attributeKeySet();
        for (Server.DataService.AttributeName key : keys) {
            Server.DataService.Attribute attribute = ds.getAttribute(key);
            dsu.addAttribute(dsu.new Attribute(attribute.getName().getName(),attribute.getValue()));
        }
		// property
		Set<Server.DataService.PropertyName> keysProperties = ds.propertyKeySet();
        for (Server.DataService.PropertyName key : keysProperties) {
            Server.DataService.Property property = ds.getProperty(key);
            Server.DataService.Property newProp=dsu.new Property(property.getName().getName());
            newProp.setProtected(property.isProtected());
            Server.DataService.Property.Value defaultValue = property.getDefaultValue();
           	// The default value is copied without a check; getStringValue turns a missing one into
           	// the string "null" instead of failing.
           	newProp.addValue(newProp.new DefaultValue(getStringValue(defaultValue)));
            Set<Server.DataService.Property.ValueName> nodeKeys = property.nodeKeySet();
            for (Server.DataService.Property.ValueName nodeKey : nodeKeys) {
            	newProp.addValue(newProp.new NodeValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            Set<Server.DataService.Property.ValueName> osNameKeys = property.osNameKeySet();
            for (Server.DataService.Property.ValueName nodeKey : osNameKeys) {
            	newProp.addValue(newProp.new OsNameValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            Set<Server.DataService.Property.ValueName> osFamilyKeys = property.osFamilyKeySet();
            for (Server.DataService.Property.ValueName nodeKey : osFamilyKeys) {
            	newProp.addValue(newProp.new OsFamilyValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            Set<Server.DataService.Property.ValueName> osTypeKeys = property.osTypeKeySet();
            for (Server.DataService.Property.ValueName nodeKey : osTypeKeys) {
            	newProp.addValue(newProp.new OsTypeValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            dsu.addProperty(newProp);
        }
        m_propertySetUpdateList.add(dsu);
	}
	/**
	 * Same copy as addDataServiceUpdate, but into a DataServiceConfig that carries only the name
	 * and no version. Change the two together so that updates and new configs stay alike.
	 */
	@SuppressWarnings("unchecked")
	private void addDataServiceConfig(Server.DataService ds){
		ServerController.DataServiceConfig dsu = new ServerController.DataServiceConfig(ds.getName());
		// attribute
		Set<Server.DataService.AttributeName> keys = ds.attributeKeySet();
        for (Server.DataService.AttributeName key : keys) {
            Server.DataService.Attribute attribute = ds.getAttribute(key);
            dsu.addAttribute(dsu.new Attribute(attribute.getName().getName(),attribute.getValue()));
        }
		// property
		Set<Server.DataService.PropertyName> keysProperties = ds.propertyKeySet();
        for (Server.DataService.PropertyName key : keysProperties) {
            Server.DataService.Property property = ds.getProperty(key);
            Server.DataService.Property newProp=dsu.new Property(property.getName().getName());
            newProp.setProtected(property.isProtected());
            Server.DataService.Property.Value defaultValue = property.getDefaultValue();
           	newProp.addValue(newProp.new DefaultValue(getStringValue(defaultValue)));
            Set<Server.DataService.Property.ValueName> nodeKeys = property.nodeKeySet();
            for (Server.DataService.Property.ValueName nodeKey : nodeKeys) {
            	newProp.addValue(newProp.new NodeValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            Set<Server.DataService.Property.ValueName> osNameKeys = property.osNameKeySet();
            for (Server.DataService.Property.ValueName nodeKey : osNameKeys) {
            	newProp.addValue(newProp.new OsNameValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            Set<Server.DataService.Property.ValueName> osFamilyKeys = property.osFamilyKeySet();
            for (Server.DataService.Property.ValueName nodeKey : osFamilyKeys) {
            	newProp.addValue(newProp.new OsFamilyValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            Set<Server.DataService.Property.ValueName> osTypeKeys = property.osTypeKeySet();
            for (Server.DataService.Property.ValueName nodeKey : osTypeKeys) {
            	newProp.addValue(newProp.new OsTypeValue(nodeKey.getName(),getStringValue(property.getValue(nodeKey))));
            }
            dsu.addProperty(newProp);
        }
        m_propertySetConfigList.add(dsu);
	}
	/**
	 * Names match when their lower-case forms are equal, so "Svc" and "SVC" count as one service.
	 * This is the only test compare applies.
	 */
	private boolean compareNames(Server.DataService parsedDS,Server.DataService clusterDS){
		if (!parsedDS.getName().toLowerCase().equals(clusterDS.getName().toLowerCase())){
			return false;
		}
		return true;
	}
	/**
	 * Requires equal names ignoring case, then the same set of attribute keys by Set.equals;
	 * attribute values are not compared.
	 */
	@SuppressWarnings("unchecked")
	private boolean compareAttributes(Server.DataService parsedDS,Server.DataService clusterDS){

		if (!parsedDS.getName().toLowerCase().equals(clusterDS.getName().toLowerCase())){
			return false;
		}
		Set<AttributeName> parsedAttributes = parsedDS.attributeKeySet();
		Set<AttributeName> clusterAttributes = clusterDS.attributeKeySet();
		if (!parsedAttributes.equals(clusterAttributes)){
			return false;
		}
		return true;
	}
	/**
	 * Like compareAttributes, but on the property key sets; property values and flags are not
	 * compared.
	 */
	@SuppressWarnings("unchecked")
	private boolean compareProperties(Server.DataService parsedDS,Server.DataService clusterDS){
		if (!parsedDS.getName().toLowerCase().equals(clusterDS.getName().toLowerCase())){
			return false;
		}
		Set<PropertyName> parsedProperties = parsedDS.propertyKeySet();
		Set<PropertyName> clusterProperties = clusterDS.propertyKeySet();
		if (!parsedProperties.equals(clusterProperties)){
			return false;
		}
		return true;
	}

	/**
	 * Runs the name check, then the attribute-key check, then the property-key check, and returns
	 * false at the first one that differs.
	 */
	@SuppressWarnings("unchecked")
	private boolean compareAttributesProperties(Server.DataService parsedDS,Server.DataService clusterDS){
		if (!parsedDS.getName().toLowerCase().equals(clusterDS.getName().toLowerCase())){
			return false;
		}
		Set<AttributeName> parsedAttributes = parsedDS.attributeKeySet();
		Set<AttributeName> clusterAttributes = clusterDS.attributeKeySet();
		if (!parsedAttributes.equals(clusterAttributes)){
			return false;
		}
		Set<PropertyName> parsedProperties = parsedDS.propertyKeySet();
		Set<PropertyName> clusterProperties = clusterDS.propertyKeySet();
		if (!parsedProperties.equals(clusterProperties)){
			return false;
		}

		return true;
	}



	/**
	 * Prints every parsed service, so a parse must have run first.
	 */
	@SuppressWarnings("unchecked")
	public void printall() {
		for (Server.DataService dS:m_parsedDataServiceList){
			print(dS);
		}
	}

	/**
	 * Prints each given service between two identical banner lines.
	 */
	@SuppressWarnings("unchecked")
	public void printall(Server.DataService[] dataServices) {
		System.out.println("------------------printall-DataService-----------------------------------");
		for (Server.DataService dS:dataServices){
			print(dS);
		}
		System.out.println("------------------printall-DataService-----------------------------------");
	}
	/**
	 * Config arrays print through print(Server.DataService), which takes them as DataService
	 * instances.
	 */
	@SuppressWarnings("unchecked")
	public void printall(ServerController.DataServiceConfig[] configs) {
		System.out.println("------------------printall-DataServiceConfig-----------------------------");
		for (ServerController.DataServiceConfig dS:configs){
			print(dS);
		}
		System.out.println("------------------printall-DataServiceConfig-----------------------------");
	}
	/**
	 * Same as the config overload, for update arrays.
	 */
	@SuppressWarnings("unchecked")
	public void printall(ServerController.DataServiceUpdate[] configs) {
		System.out.println("------------------printall-DataServiceUpdate-----------------------------");
		for (ServerController.DataServiceUpdate dS:configs){
			print(dS);
		}
		System.out.println("------------------printall-DataServiceUpdate-----------------------------");
	}
	/**
	 * Writes the service name, then its attributes as name='value', then for each property its
	 * name and protected flag, followed by the default value and the node, OS name, OS family and
	 * OS type values, all tab-indented. The words Attributes and Properties are printed both
	 * before and after their blocks.
	 */
	@SuppressWarnings("unchecked")
	public void print(Server.DataService dS){
		System.out.println(dS.getName());
		//attributes
		System.out.println("	Attributes");
		Set<AttributeName> keys = dS.attributeKeySet();
        for (AttributeName key : keys) {
            Server.DataService.Attribute attribute = dS.getAttribute(key);
            System.out.println("		"+attribute.getName().getName()+"='"+attribute.getValue()+"'");
        }
		System.out.println("	Attributes");

		System.out.println("	Properties");
		//properties
		Set<PropertyName> keysProperties = dS.propertyKeySet();
        for (PropertyName key : keysProperties) {
            System.out.print("		Property");
            Server.DataService.Property property = dS.getProperty(key);
            System.out.print(" Name:"+property.getName().getName());
            System.out.println(" isProtected:"+property.isProtected());

        	Value defaultValue = property.getDefaultValue();
            // Unlike the loops below, this line reads the default value's name directly, so it
            // relies on each property having a default value.
            System.out.println("			"+defaultValue.getName().getName()+"='"+getStringValue(defaultValue)+"'");

            Set<ValueName> nodeKeys = property.nodeKeySet();
            for (ValueName nodeKey : nodeKeys) {
            	System.out.println("			"+nodeKey.getName()+" "+getStringValue(property.getValue(nodeKey)));
            }
            Set<ValueName> osNameKeys = property.osNameKeySet();
            for (ValueName nodeKey : osNameKeys) {
            	System.out.println("			"+nodeKey.getName()+" "+getStringValue(property.getValue(nodeKey)));
            }
            Set<ValueName> osFamilyKeys = property.osFamilyKeySet();
            for (ValueName nodeKey : osFamilyKeys) {
            	System.out.println("			"+nodeKey.getName()+" "+getStringValue(property.getValue(nodeKey)));
            }
            Set<ValueName> osTypeKeys = property.osTypeKeySet();
            for (ValueName nodeKey : osTypeKeys) {
            	System.out.println("			"+nodeKey.getName()+" "+getStringValue(property.getValue(nodeKey)));
            }
        }
		System.out.println("	Properties");
	}
	/**
	 * Flattens a value to text. A String is returned as it is, and a List is joined with pipes in
	 * reverse order. A missing value, a missing object or any other type yields the string "null"
	 * after a console note. Example: [x, y, z] builds "|x|", then "|y|x|", then "|z|y|x|". List
	 * items are cast to String, so a non-string item throws ClassCastException.
	 */
	private String getStringValue(Value value){

		if (value == null){
			System.out.println("value is null");
			return "null";
		}
		Object o = value.getObject().getValue();

		if (o == null){
			System.out.println("value.object is null");
			return "null";
		}else if (o instanceof String){
			return(String)o;
		}else if (o instanceof List<?>){
			List<?> list = (List<?>)o;
			String returnString="|";
			Iterator<?> itr = list.iterator();
			while(itr.hasNext()){
				// Prepending instead of appending is what reverses the item order.
				returnString="|"+((String)itr.next())+returnString;
			  }
			return returnString;
		}

		System.out.println("Uh-oh...something is wrong here.");
		return "null";
	}
	/**
	 * Builds one value element named vtag, always with a type attribute, and with a name attribute
	 * for every tag except DefaultValue, matching the layout parseValueTags reads. A String
	 * becomes the element's text, and a List becomes one Item child per entry in its original
	 * order, unlike getStringValue. A missing value or another type writes the text "null"; a
	 * missing object writes the text "value.object is null".
	 */
	private Element getValueNode(Value value, Document doc,String vtag,String name,String type){
		Element valueEle=doc.createElement(vtag);
		// DefaultValue elements get no name attribute, because parseValueTags allows only Type on
		// them.
		if (!vtag.equalsIgnoreCase("DefaultValue")){
			Attr valueNodeAttr = doc.createAttribute("name");
			valueNodeAttr.setValue(name);
			valueEle.setAttributeNode(valueNodeAttr);
		}
		Attr attrType = doc.createAttribute("type");
		attrType.setValue(type);
		valueEle.setAttributeNode(attrType);

		if (value == null){
			System.out.println("value is null");
			valueEle.appendChild(doc.createTextNode("null"));
			return valueEle;
		}
		Object o = value.getObject().getValue();
		if (o == null){
			valueEle.appendChild(doc.createTextNode("value.object is null"));
			return valueEle;
		}else if (o instanceof String){
			valueEle.appendChild(doc.createTextNode((String)o));
			return valueEle;
		}else if (o instanceof List<?>){
			List<?> list = (List<?>)o;
			Iterator<?> itr = list.iterator();
			while(itr.hasNext()){
				Element nodeEle=doc.createElement("Item");
				nodeEle.appendChild(doc.createTextNode((String)itr.next()));
				valueEle.appendChild(nodeEle);
			  }
			return valueEle;
		}

		System.out.println("Uh-oh...something is wrong here.");
		valueEle.appendChild(doc.createTextNode("null"));
		return valueEle;
	}




	/*
	 * ###############################################################################
	 * #### XML Parser and Writer ####
	 * ###############################################################################
	 */

	public boolean parseDataServicesTag(File configFile) throws ParserConfigurationException, IOException, SAXException, ParserException {
		// Checks that the root is DataServices, has no attributes, and has only DataService
		// children, at least one. Each child is then parsed into the parsed list, and the method
		// returns true or throws. The list is replaced before the children are parsed, so a
		// failure part-way leaves it holding the services parsed so far.
		Document doc =XmlReader.parse(configFile);
		// Normalizing merges adjacent text nodes and drops empty ones, so text content is read as
		// one piece.
		doc.getDocumentElement().normalize();
		Element node = doc.getDocumentElement();
		String parentTag = "DataServices";
		String childTag = "DataService";
		List<String> allowedChildTags=Arrays.asList(childTag);
		// With no attributes required or allowed and strict mode on, any attribute on the root
		// throws inside getAttributes. The returned list is therefore always empty, and the loop
		// acts only as a guard.
		List<Node> attributes = this.getAttributes(doc,node,parentTag, null, null, true);
		for (Node a:attributes){
			throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
		}
		m_parsedDataServiceList=new ArrayList<Server.DataService>();
		List<Node> dataServices = this.getChildNodes(doc,node,childTag, allowedChildTags);
		if (dataServices.size()<1){
			throw new ParserException(line(node),"DataServices tag must have at least one DataService tag");
		}
		for (Node ds:dataServices){
			ServerController.DataServiceConfig newDS = parseDataServiceTag(doc,ds);
			if (newDS!=null){
				m_parsedDataServiceList.add(newDS);
			}
		}
		return true;
	}
	/**
	 * Reads one DataService element. It must have exactly a name attribute and only Attributes and
	 * Properties children, with at least one of each. Several blocks of either kind are merged
	 * into the one config. Each Properties block must yield a Property, while an Attributes block
	 * may be empty.
	 */
	private ServerController.DataServiceConfig parseDataServiceTag(Document doc,Node node) throws ParserException{
		AttributeValue attrValue = new AttributeValue("name","noName");
		String seedName=null;
		// The same AttributeValue object sits in both the required and the allowed list.
		// getAttributes' containsAll check relies on this, because AttributeValue compares by
		// identity.
		List<Node> attributes = this.getAttributes(doc,node,"DataService", Arrays.asList(attrValue),Arrays.asList(attrValue), true);
		for (Node a:attributes){
			if (a.getNodeName().equalsIgnoreCase("name")){
				seedName=a.getNodeValue();
			}else{
				throw new ParserException(line(node),"This should never hapen. All errors should be handled by now");
			}
		}
		ServerController.DataServiceConfig retValue=new ServerController.DataServiceConfig(seedName);
		String attributesTag="Attributes";
		String propertiesTag="Properties";
		List<String> allowedTags=Arrays.asList(attributesTag, propertiesTag);
		// Properties children pass here as allowed tags and are collected by the second call; any
		// other child of DataService throws on this first call.
		List<Node> listAttributes = this.getChildNodes(doc,node,attributesTag, allowedTags);
		if (listAttributes.size()<1){
			throw new ParserException(line(node),"DataService tag must have at least one Attributes tag");
		}
		for (Node a:listAttributes){
			List<Server.DataService.Attribute> attListOne = parseAttributesTag(retValue,doc, a);
			for (Server.DataService.Attribute att:attListOne){
				retValue.addAttribute(att);
			}
		}
		List<Node> listProperties = this.getChildNodes(doc,node,propertiesTag, allowedTags);
		if (listProperties.size()<1){
			throw new ParserException(line(node),"DataService tag must have at least one Properties tag");
		}
		for (Node a:listProperties){
			List<Server.DataService.Property> pListOne = parsePropertiesTag(retValue,doc, a);
			if (pListOne.size()<1){
				throw new ParserException(line(a),"Properties tag must have at lest one property");
			}
			for (Server.DataService.Property p:pListOne){
				retValue.addProperty(p);
			}
		}
		return retValue;
	}
	/**
	 * Reads one Attributes block, which takes no attributes and only Attribute children, possibly
	 * none. It returns one attribute per child in document order.
	 */
	private List<Server.DataService.Attribute> parseAttributesTag(ServerController.DataServiceConfig ds,Document doc,Node node) throws ParserException{
		List<Node> attributes = this.getAttributes(doc,node,"Attributes", null, null, true);
		for (Node a:attributes){
			throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
		}
		List<Server.DataService.Attribute> retValue=new ArrayList<Server.DataService.Attribute>();
		String childTag = "Attribute";
		List<String> allowedTags=Arrays.asList(childTag);
		List<Node> listAttributes = this.getChildNodes(doc,node,childTag, allowedTags);
		for (Node a:listAttributes){
			Server.DataService.Attribute att=parseAttributeTag(ds,doc,a);
			retValue.add(att);
		}
		return retValue;
	}
	/**
	 * Takes the required name attribute and uses the element's text as the value. Child elements
	 * throw, but empty text is accepted here, unlike value and Item tags.
	 */
	private Server.DataService.Attribute parseAttributeTag(ServerController.DataServiceConfig ds,Document doc,Node node) throws ParserException{
		String parentTag="Attribute";
		AttributeValue attrValue = new AttributeValue("name","noName");
		List<Node> attributes = this.getAttributes(doc,node,parentTag, Arrays.asList(attrValue), Arrays.asList(attrValue), true);
		String attrTagName=null;
		for (Node a:attributes){
			if (a.getNodeName().equalsIgnoreCase("name")){
				attrTagName=a.getNodeValue();
			}else{
				throw new ParserException(line(node),"This should never hapen. All errors should be handled by now");
			}
		}
		List<Node> attributeNodes = this.getChildNodes(doc,node,null, null); // no child tags are allowed
		for (Node a:attributeNodes){
			throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
		}
		// Child elements were rejected above, so this is the element's own text, whitespace
		// included.
		String text=node.getTextContent();
		return ds.new Attribute(attrTagName,text);
	}
	/**
	 * Same pattern as parseAttributesTag, for Properties and Property children; the caller applies
	 * the at-least-one rule.
	 */
	private List<Server.DataService.Property> parsePropertiesTag(ServerController.DataServiceConfig ds,Document doc,Node node) throws ParserException{
		List<Node> attributes = this.getAttributes(doc,node,"Properties", null, null, true);
		for (Node p:attributes){
			throw new ParserException(line(p),"This should never hapen. All errors should be handled by now");
		}
		List<Server.DataService.Property> retValue=new ArrayList<Server.DataService.Property>();
		String childTag="Property";
		List<String> allowedTags=Arrays.asList(childTag);
		List<Node> properties = this.getChildNodes(doc,node,childTag, allowedTags);
		for (Node p:properties){
			Server.DataService.Property property=parsePropertyTag(ds,doc,p);
			retValue.add(property);
		}
		return retValue;
	}
	/**
	 * Reads one Property. Name is required; encrypted and protected are optional, default to
	 * false, and must each be true or false ignoring case. Exactly one DefaultValue is required,
	 * and any number of NodeValue, OsNameValue, OsFamilyValue and OsTypeValue tags may follow.
	 * Values are added in that fixed order, whatever their order in the file.
	 */
	private Server.DataService.Property parsePropertyTag(ServerController.DataServiceConfig ds,Document doc,Node node) throws ParserException{
		String parentTag = "Property";
		// Fresh AttributeValue objects are made on every call, because getAttributes may overwrite
		// the protected default and that change must not carry over into the next Property.
		AttributeValue attrName = new AttributeValue("name","noName");
		AttributeValue attrEncrypted = new AttributeValue("encrypted","false");
		AttributeValue attrProtected = new AttributeValue("protected","false");
		List<Node> attributes = this.getAttributes(doc,node,parentTag, Arrays.asList(attrName), Arrays.asList(attrName,attrEncrypted,attrProtected), true);
		String attrTagName=null; //attriute seed name
		Boolean attrBoolEncrypted=null;//attribute encrypted
		Boolean attrBoolProtected=null;//attribute protected
		// getAttributes appends defaults for missing optional attributes, so both Boolean flags
		// are set after this loop. Example: encrypted="true" with no protected attribute makes
		// getAttributes raise protected's default to true, so attrBoolProtected becomes TRUE.
		for (Node a:attributes){
			if (a.getNodeName().equalsIgnoreCase("name")){
				attrTagName = a.getNodeValue();
			}else if (a.getNodeName().equalsIgnoreCase("encrypted")){
				if (a.getNodeValue().equalsIgnoreCase("true") || a.getNodeValue().equalsIgnoreCase("false")){
					attrBoolEncrypted=Boolean.valueOf(a.getNodeValue());
				}else{
					throw new ParserException(line(node),"encrypted=<true|false>");
				}
			}else if (a.getNodeName().equalsIgnoreCase("protected")){
				if (a.getNodeValue().equalsIgnoreCase("true") || a.getNodeValue().equalsIgnoreCase("false")){
					attrBoolProtected=Boolean.valueOf(a.getNodeValue());
				}else{
					throw new ParserException(line(node),"protected=<true|false>");
				}
			}else{
				throw new ParserException(line(node),"This should never hapen. All errors should be handled by now");
			}
		}
		Server.DataService.Property retValue=ds.new Property(attrTagName);

		String valueTagDefault="DefaultValue";
		String valueTagNode="NodeValue";
		String valueTagOs="OsNameValue";
		String valueTagOsFamily="OsFamilyValue";
		String valueTagOsType="OsTypeValue";
		List<String> allowedTags=Arrays.asList(valueTagDefault,valueTagNode,valueTagOs,valueTagOsFamily,valueTagOsType);
		List<Node> defaultNode = this.getChildNodes(doc,node,valueTagDefault, allowedTags);
		// The outer test passes only a count of exactly one; the inner branches pick the message
		// for zero or for more than one.
		if (defaultNode.size()!=1){
			if (defaultNode.size()<1){
				throw new ParserException(line(node),"Number of DefaultValue tags is 0. Property must have one DefaultValue");
			}else if (defaultNode.size()>1){
				throw new ParserException(line(node),"Number of DefaultValue tags is larger than 1. Property must have one DefaultValue");
			}
		}
		for (Node d:defaultNode){
			retValue.addValue(parseValueTags(valueTagDefault, retValue, doc, d,attrBoolEncrypted,attrBoolProtected));
		}
		List<Node> nodeList = this.getChildNodes(doc,node,valueTagNode, allowedTags);
		for (Node d:nodeList){
			retValue.addValue(parseValueTags(valueTagNode, retValue, doc, d,attrBoolEncrypted,attrBoolProtected));
		}
		List<Node> osList = this.getChildNodes(doc,node,valueTagOs, allowedTags);
		for (Node d:osList){
			retValue.addValue(parseValueTags(valueTagOs, retValue, doc, d,attrBoolEncrypted,attrBoolProtected));
		}
		List<Node> osFamilyList = this.getChildNodes(doc,node,valueTagOsFamily, allowedTags);
		for (Node d:osFamilyList){
			retValue.addValue(parseValueTags(valueTagOsFamily, retValue, doc, d,attrBoolEncrypted,attrBoolProtected));
		}
		List<Node> osTypeList = this.getChildNodes(doc,node,valueTagOsType, allowedTags);
		for (Node d:osTypeList){
			retValue.addValue(parseValueTags(valueTagOsType, retValue, doc, d,attrBoolEncrypted,attrBoolProtected));
		}
		// Protected is set last, from the attribute or from its filled-in default.
		retValue.setProtected(attrBoolProtected);
		return retValue;
	}
	/**
	 * Builds one value object for the given tag kind. DefaultValue allows only a type attribute;
	 * the other tags need name and allow type, and a missing type defaults to string. A string
	 * value needs non-empty text and no child elements. A list value needs one or more Item
	 * children, each with non-empty text. Binary and any other type throw. The encrypted flag is
	 * stored with the value object.
	 */
	private Server.DataService.Property.Value parseValueTags(String attachedToTag,Server.DataService.Property ds,Document doc,Node node, Boolean encryted,Boolean protect) throws ParserException{
		//check if we receive supported tag names
		if (!(attachedToTag.equalsIgnoreCase("DefaultValue") || attachedToTag.equalsIgnoreCase("NodeValue") ||
				attachedToTag.equalsIgnoreCase("OsNameValue") || attachedToTag.equalsIgnoreCase("OsFamilyValue") ||
					attachedToTag.equalsIgnoreCase("OsTypeValue"))){
			throw new ParserException(line(node),"Value tag is not supported");
		}
		List<AttributeValue> requiredAttrList = null;
		List<AttributeValue> allAttrList=null;
		AttributeValue attrType;
		if (attachedToTag.equalsIgnoreCase("DefaultValue")){
			// "Type" is matched ignoring case everywhere, so type="list" on a DefaultValue is
			// accepted.
			attrType = new AttributeValue("Type","string");
			allAttrList=Arrays.asList(attrType);
		}else{
			AttributeValue attrName = new AttributeValue("name","noName");
			attrType = new AttributeValue("type","string");
			requiredAttrList=Arrays.asList(attrName);
			allAttrList=Arrays.asList(attrName, attrType);
		}
		List<Node> attributes = this.getAttributes(doc,node,attachedToTag, requiredAttrList, allAttrList, true);
		String attrTagName=null; //for Value tag name attribute value
		String attrType_String=null;//for Value tag type attribute value
		for (Node a:attributes){
			if (a.getNodeName().equalsIgnoreCase("name")){
				attrTagName = a.getNodeValue();
			}else if (a.getNodeName().equalsIgnoreCase("type")){
				attrType_String = a.getNodeValue();
			}else{
				throw new ParserException(line(node),"This should never hapen. All errors should be handled by now");
			}
		}
		// getAttributes always supplies a type, so attrType_String is set here, and every branch
		// below either assigns retObject or throws.
		Value retObject=null;
		if (attrType_String!=null){
			if (attrType_String.equalsIgnoreCase("string")){
				List<Node> itemNode = this.getChildNodes(doc,node,null, null); // no child tags are allowed
				for (Node i:itemNode){
					throw new ParserException(line(i),"This should never hapen. All errors should be handled by now");
				}
				// Only completely empty text is rejected; text made only of spaces or line breaks
				// passes isEmpty and is stored as it is.
				if (!node.getTextContent().isEmpty()){
					if (attachedToTag.equalsIgnoreCase("DefaultValue")){
						retObject=ds.new DefaultValue(ds.new ValueObject(node.getTextContent(),encryted));
					}else if (attachedToTag.equalsIgnoreCase("NodeValue")){
						retObject=ds.new NodeValue(attrTagName,ds.new ValueObject(node.getTextContent(),encryted));
					}else if (attachedToTag.equalsIgnoreCase("OsNameValue")){
						retObject=ds.new OsNameValue(attrTagName,ds.new ValueObject(node.getTextContent(),encryted));
					}else if (attachedToTag.equalsIgnoreCase("OsFamilyValue")){
						retObject=ds.new OsFamilyValue(attrTagName,ds.new ValueObject(node.getTextContent(),encryted));
					}else if (attachedToTag.equalsIgnoreCase("OsTypeValue")){
						retObject=ds.new OsTypeValue(attrTagName,ds.new ValueObject(node.getTextContent(),encryted));
					}
				}else{
					throw new ParserException(line(node),"The content of Value tags is empty.");
				}
			} else if (attrType_String.equalsIgnoreCase("list")){ // a list of string to Item tags
				String itemTag="Item";
				List<String> destinationTagList=Arrays.asList(itemTag);
				// Only Item elements are collected. Whitespace text between them is skipped by
				// getChildNodes, and any other element throws.
				List<Node> itemNodes = this.getChildNodes(doc,node,itemTag, destinationTagList);
				List<String> listItem =new ArrayList<String>();
				if (itemNodes.size()==0){
					throw new ParserException(line(node),"You can not have empty List of Items");
				}
				for (Node item:itemNodes){
					listItem.add(parseItemTag(doc,item));
				}

				if (attachedToTag.equalsIgnoreCase("DefaultValue")){
						retObject=ds.new DefaultValue(ds.new ValueObject(listItem,encryted));
					}else if (attachedToTag.equalsIgnoreCase("NodeValue")){
						retObject=ds.new NodeValue(attrTagName,ds.new ValueObject(listItem,encryted));
					}else if (attachedToTag.equalsIgnoreCase("OsNameValue")){
						retObject=ds.new OsNameValue(attrTagName,ds.new ValueObject(listItem,encryted));
					}else if (attachedToTag.equalsIgnoreCase("OsFamilyValue")){
						retObject=ds.new OsFamilyValue(attrTagName,ds.new ValueObject(listItem,encryted));
					}else if (attachedToTag.equalsIgnoreCase("OsTypeValue")){
						retObject=ds.new OsTypeValue(attrTagName,ds.new ValueObject(listItem,encryted));
					}


			}else if (attrType_String.equalsIgnoreCase("binary")){
				throw new ParserException(line(node),"binary tag is under dev");
			}else{
				throw new ParserException(line(node),"type =<string|list|binary>");
			}
		}
		return retObject;
	}
	/**
	 * An Item takes no attributes and no child elements and must have non-empty text, which is
	 * returned as it is.
	 */
	private String parseItemTag(Document doc,Node node) throws ParserException{
		List<Node> attributes = this.getAttributes(doc,node,"Item", null, null, true);
		for (Node a:attributes){
			throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
		}
		List<Node> itemNodes = this.getChildNodes(doc,node,null, null); // no child tags are allowed
		for (Node p:itemNodes){
			throw new ParserException(line(p),"This should never hapen. All errors should be handled by now");
		}
		String contentOfItem=null;
		contentOfItem=node.getTextContent();
		if (!node.getTextContent().isEmpty()){
			return contentOfItem;
		}else{
			throw new ParserException(line(node),"The content of Item tag is empty.");
		}
	}

	// returns the child tags named requiredTagName, other child tags must be in childTagList
	//if childTagList is empty, it means that we should not have any child tag
	private List<Node> getChildNodes(Document doc,Node parent,String requiredTagName, List<String> childTagList) throws ParserException{
		// A child matching requiredTagName is collected even if childTagList does not name it.
		// Passing null for both the name and the list makes any child element throw, which callers
		// use to forbid children. Text, comments and other non-element nodes are skipped. Example:
		// under Property with requiredTagName NodeValue, a DefaultValue child passes as allowed
		// but is not returned, while a Foo child throws and lists the allowed tags.
		if (childTagList==null)childTagList=new ArrayList<String>();
		List<Node> retList=new ArrayList<Node>();
		NodeList nodes = parent.getChildNodes();

		for (int i=0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// list of child
			if ( (node == null) || (node.getNodeType() != Node.ELEMENT_NODE) ) {
				continue;
			}
			if (requiredTagName!=null && requiredTagName.equalsIgnoreCase(node.getNodeName())){
				retList.add(node);
			}else{ // required tag name does not match
				boolean isAllowed=false;
				for (String allow:childTagList){
					if (allow.equalsIgnoreCase(node.getNodeName())){
						isAllowed=true;
					}
				}
				if (!isAllowed){
					if (childTagList.size()>=1){
						throw new ParserException(line(node),"Tag '"+node.getNodeName()+"' is not allowed. "+"Allowed tags are:"+printStringList(childTagList));
					}else if (childTagList.size()==0){
						throw new ParserException(line(node),"Tag '"+node.getNodeName()+"' is not allowed. "+"You can not have any Tag");
					}
				}
			}
		}
		return retList;
	}
	/**
	 * Validates a node's name and attributes. It returns the attribute nodes present plus a
	 * detached Attr holding the default value for each allowed attribute that is absent. Counts
	 * are checked first: fewer than required throws, and in strict mode so does more than allowed.
	 * Then every required name must appear, and in strict mode every present name must be allowed.
	 * Non-strict mode passes extra attributes through to the caller.
	 */
	private List<Node> getAttributes(Document doc,Node parent,String tagName, List<AttributeValue> required,List<AttributeValue> allowed,boolean isStrict) throws ParserException{
		//required are mandatory attributes
		//allowed is a list of allowed attributes, missing ones are added with their default values
		if (!parent.getNodeName().equalsIgnoreCase(tagName)){
			throw new ParserException(line(parent),"Tag must be '"+tagName+"'");
		}
		if (required==null)required=new ArrayList<AttributeValue>();
		if (allowed==null)allowed=new ArrayList<AttributeValue>();
		// These two checks only print to stderr and carry on. containsAll uses AttributeValue's
		// identity equality, so callers put the same objects in both lists.
		if (required.size()> allowed.size()){
			System.err.println("programming error1");
		}
		if (!allowed.containsAll(required)){
			System.err.println("programming error2");
		}
		List<Node> retList=new ArrayList<Node>();
		NamedNodeMap attributes = parent.getAttributes();
		// A DOM Node returns null attributes for anything that is not an element.
		if(attributes==null){
			throw new ParserException(line(parent),"Tag 'Service' does not have attribute 'name'");
		}else{
			for (int i=0; i < attributes.getLength(); i++) {
				Node attr=attributes.item(i);
				if(attr==null){
					throw new ParserException(line(parent),"Tag is giving null attributes");
				}
				if (attr.getNodeType()!=Node.ATTRIBUTE_NODE && attr.getNodeType()!=Node.TEXT_NODE){
					throw new ParserException(line(parent),"xml has somthing wrong");
				}
				if (attr.getNodeType() == Node.ATTRIBUTE_NODE ){
					retList.add(attr);
				}
			}
			// Example: a Property carrying only encrypted has one attribute against one required,
			// so this count check passes and the name check below catches the missing name.
			if (retList.size()<required.size()){
				throw new ParserException(line(parent),"You must have at lest "+required.size()+" attributes "+printAttributes(required));
			}
			if (isStrict && retList.size()>allowed.size()){
				throw new ParserException(line(parent),"You must have at most "+allowed.size()+" attributes "+printAttributes(allowed));
			}
			ArrayList<AttributeValue> incomingAttributes=new ArrayList<AttributeValue>();
			for (Node a:retList){
				incomingAttributes.add(new AttributeValue(a.getNodeName(),a.getNodeValue()));
			}
			if (!isSubSet(required,incomingAttributes)){
				String r="";
				for (AttributeValue REQ:required){
					r=" '"+REQ.m_name+"'"+r;
				}
				throw new ParserException(line(parent),"Minimum requred Attributes are "+printAttributes(required));
			}
			if (isStrict && !isSubSet(incomingAttributes,allowed)){
				throw new ParserException(line(parent),"Maximum Attributes are "+printAttributes(allowed));
			}
			// encrypted="true" without protected raises protected's default to true by writing
			// into the caller's AttributeValue; encrypted true with protected false throws. Both
			// lookups ignore case.
			String encryptedState = isSubSet("encrypted",incomingAttributes);
			String protectedState = isSubSet("protected",incomingAttributes);
			if(encryptedState!=null && encryptedState.equalsIgnoreCase("true") ){
				if (protectedState==null){
					for (AttributeValue allow:allowed){
						if (allow.m_name.equalsIgnoreCase("protected")){
							allow.m_value="true";
						}
					}
				}else if (protectedState!=null && protectedState.equalsIgnoreCase("false")){
					throw new ParserException(line(parent),"the value of encrypted is true but the value of protected is false");
				}
			}
			// Defaults are created by doc but never attached to parent, so the element itself
			// stays unchanged and the caller sees them only in the returned list. Example: a
			// Property with just name="p" returns [name, encrypted=false, protected=false].
			for (AttributeValue allow:allowed){
				boolean found=false;
				for (Node a:retList){
					if (a.getNodeName().equalsIgnoreCase(allow.m_name)==true){
						found=true;
					}
				}
			if (found==false){
				Attr setthem = doc.createAttribute(allow.m_name);
				setthem.setValue(allow.m_value);
				retList.add(setthem);
			}
			}
		}
		return retList;
	}

	/**
	 * Pairs an attribute name with its default value. getAttributes reads both fields and may
	 * overwrite m_value. The class does not override equals, so list membership goes by identity.
	 */
	public class AttributeValue{
		String m_name;
		String m_value;
		AttributeValue(String n,String v){
			m_name=n;
			m_value=v;
		}
	}

	/**
	 * Writes the parsed services as a DataServices document to the file, indented four spaces, and
	 * returns true. When nothing has been parsed it returns false without writing. The tag and
	 * attribute names are the ones parseDataServicesTag expects.
	 */
	public boolean saveNewXML(File fileName) throws ParserConfigurationException, TransformerException{
		if (m_parsedDataServiceList==null){
			return false;
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("DataServices");
		doc.appendChild(root);
		for (Server.DataService ds:m_parsedDataServiceList){
			root.appendChild(getXmlElement(doc,ds));
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.transform(new DOMSource(doc), new StreamResult(fileName));
		return true;
	}
	/**
	 * Builds one DataService element with the name lower-cased. It holds an Attributes block of
	 * Attribute elements with name and text, and a Properties block of Property elements. Each
	 * Property carries name, encrypted and protected attributes, followed by its DefaultValue
	 * element and then the node, OS name, OS family and OS type values.
	 */
	@SuppressWarnings("unchecked")
	private Element getXmlElement(Document doc,Server.DataService ds) throws ParserConfigurationException{

		Element rootDataServiceEle = doc.createElement("DataService");
		Attr attr = doc.createAttribute("name");
		attr.setValue(ds.getName().toLowerCase());
		rootDataServiceEle.setAttributeNode(attr);
		// attributes
		Element rootAttributes = doc.createElement("Attributes");
		Set<AttributeName> keys = ds.attributeKeySet();
        for (AttributeName key : keys) {
            Server.DataService.Attribute attribute = ds.getAttribute(key);
            Element nodeAttributeElement = doc.createElement("Attribute");
            Attr name = doc.createAttribute("name");
            name.setValue(attribute.getName().getName());
            nodeAttributeElement.setAttributeNode(name);
            nodeAttributeElement.appendChild(doc.createTextNode(attribute.getValue()));
            rootAttributes.appendChild(nodeAttributeElement);
        }
        rootDataServiceEle.appendChild(rootAttributes);

        // properties
        Element rootProperties = doc.createElement("Properties");
		Set<PropertyName> keysProperties = ds.propertyKeySet();
        for (PropertyName key : keysProperties) {
            Server.DataService.Property property = ds.getProperty(key);
            Element rootPropertyEle = doc.createElement("Property");
            Attr name = doc.createAttribute("name");
            name.setValue(property.getName().getName());
            rootPropertyEle.setAttributeNode(name);
            // encrypted is always written as false
            Attr encrypted = doc.createAttribute("encrypted");
            encrypted.setValue("false");
            rootPropertyEle.setAttributeNode(encrypted);
            Attr protect = doc.createAttribute("protected");
            protect.setValue(String.valueOf(property.isProtected()));
            rootPropertyEle.setAttributeNode(protect);

            Value defaultValue = property.getDefaultValue();
           	rootPropertyEle.appendChild(getValueNode(defaultValue,doc,"DefaultValue",null,getValueType(defaultValue)));
            // Appending a node that already has a parent moves it instead of copying it, so
            // repeating this after each value still leaves a single Property element at the end of
            // Properties.
            rootProperties.appendChild(rootPropertyEle);
            Set<ValueName> nodeKeys = property.nodeKeySet();
            for (ValueName nodeKey : nodeKeys) {
                // The name attribute comes from the value's own name, and the type attribute comes
                // from getValueType.
                rootPropertyEle.appendChild(getValueNode(property.getValue(nodeKey),doc,"NodeValue",property.getValue(nodeKey).getName().getName(),getValueType(property.getValue(nodeKey))));
                rootProperties.appendChild(rootPropertyEle);
            }
            Set<ValueName> osNameKeys = property.osNameKeySet();
            for (ValueName nodeKey : osNameKeys) {
            	rootPropertyEle.appendChild(getValueNode(property.getValue(nodeKey),doc,"OsNameValue",property.getValue(nodeKey).getName().getName(),getValueType(property.getValue(nodeKey))));
                rootProperties.appendChild(rootPropertyEle);
            }
            Set<ValueName> osFamilyKeys = property.osFamilyKeySet();
            for (ValueName nodeKey : osFamilyKeys) {
            	rootPropertyEle.appendChild(getValueNode(property.getValue(nodeKey),doc,"OsFamilyValue",property.getValue(nodeKey).getName().getName(),getValueType(property.getValue(nodeKey))));
                rootProperties.appendChild(rootPropertyEle);
            }
            Set<ValueName> osTypeKeys = property.osTypeKeySet();
            for (ValueName nodeKey : osTypeKeys) {
            	rootPropertyEle.appendChild(getValueNode(property.getValue(nodeKey),doc,"OsTypeValue",property.getValue(nodeKey).getName().getName(),getValueType(property.getValue(nodeKey))));
                rootProperties.appendChild(rootPropertyEle);
            }
        }
        rootDataServiceEle.appendChild(rootProperties);
		return rootDataServiceEle;
	}

	/**
	 * Names the type written into the type attribute: string, list, or undefined for a missing
	 * object or any other type. parseValueTags rejects undefined when such a file is read back.
	 * The value itself must not be null here.
	 */
	private String getValueType(Value value){
		Object object = value.getObject().getValue();
		if (object == null){
			return "undefined";
		}else if (object instanceof String){
			return "string";
		}else if (object instanceof List<?>){
			return "list";
		}
		return "undefined";
	}

	/**
	 * Returns the text of the node's user data stored under the key "line", so every node handed
	 * to ParserException must carry that entry.
	 */
	private String line(Node node){
		return node.getUserData("line").toString();
	}

	/**
	 * Lists the names in reverse order between brackets; for example, [name, type] gives "( 'type'
	 * 'name' )". An empty list gives "".
	 */
	private String printAttributes(List<AttributeValue> attrList){
		if (attrList.size()==0)return "";
		String r=" )";
		for (AttributeValue a:attrList){
			r=" '"+a.m_name+"'"+r;
		}
		return "("+r;

	}
	/**
	 * Same format as printAttributes, for plain strings.
	 */
	private String printStringList(List<String> attrList){
		if (attrList.size()==0){
			return "";
		}
		String r=" )";
		for (String s:attrList){
			r=" '"+s+"'"+r;
		}
		return "("+r;
	}


	/*
	 * ###############################################################################
	 * #### Services ####
	 * ###############################################################################
	 */



	public boolean parseServicesTag(File configFile) throws IOException, SAXException, ParserConfigurationException, ParserException {
		// Reads the Services layout: the root must be Services, with no attributes and only
		// Service children. Unlike DataServices, it may have no children at all, which gives an
		// empty parsed list. The list is replaced before the children are parsed.
		Document doc =XmlReader.parse(configFile);
		doc.getDocumentElement().normalize();
		Element node = doc.getDocumentElement();
		String parentTag = "Services";
		String childTag = "Service";
		List<String> allowedChildTags=Arrays.asList(childTag);
		List<Node> attributes = this.getAttributes(doc,node,parentTag, null, null, true);
		for (Node a:attributes){
			throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
		}
		m_parsedDataServiceList=new ArrayList<Server.DataService>();
		List<Node> dataServices = this.getChildNodes(doc,node,childTag, allowedChildTags);
		for (Node ds:dataServices){
			ServerController.DataServiceConfig newDS = parseServiceTag(doc,ds);
			if (newDS!=null){
				m_parsedDataServiceList.add(newDS);
			}
		}
		return true;
	}
	/**
	 * Reads one Service. Name is required, and because strict mode is off, every other attribute
	 * becomes a DataService attribute with its value. Children may be Parameter or Inherit; each
	 * Parameter becomes a property, and any other child throws.
	 */
	private ServerController.DataServiceConfig parseServiceTag(Document doc,Node node) throws ParserException{
		AttributeValue attrValue = new AttributeValue("name","noName");
		String seedName=null;
		List<Node> attributes = this.getAttributes(doc,node,"Service", Arrays.asList(attrValue),Arrays.asList(attrValue), false);
		for (Node a:attributes){
			if (a.getNodeName().equalsIgnoreCase("name")){
				seedName=a.getNodeValue();
			}
		}
		ServerController.DataServiceConfig retValue=new ServerController.DataServiceConfig(seedName);
		for (Node a:attributes){
			if (!a.getNodeName().equalsIgnoreCase("name")){
				retValue.addAttribute(retValue.new Attribute(a.getNodeName(),a.getNodeValue()));
			}
		}
		String parentTag = "Parameter";
		List<Node> listProperties = this.getChildNodes(doc,node,parentTag, Arrays.asList(parentTag,"Inherit"));
		for (Node a:listProperties){
			// Inherit tag is ignored
			Server.DataService.Property property = parseParameterTag(retValue,doc,a);
			retValue.addProperty(property);

		}
		return retValue;
	}

	/**
	 * A Parameter takes exactly the name attribute and no child elements. Its non-empty text
	 * becomes the property's default value, passed as a plain string. No protected flag is set
	 * here.
	 */
	private Server.DataService.Property parseParameterTag(ServerController.DataServiceConfig ds,Document doc,Node node) throws ParserException{
		AttributeValue attrValue = new AttributeValue("name","noName");
		String attrTagName=null; //attriute seed name
		List<Node> attributes = this.getAttributes(doc,node,"Parameter", Arrays.asList(attrValue), Arrays.asList(attrValue), true);
		for (Node a:attributes){
			if (a.getNodeName().equalsIgnoreCase("name")){
				attrTagName=a.getNodeValue();
			}else{
				throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
			}
		}
		Server.DataService.Property property = ds.new Property(attrTagName);

		// no child tag
		List<Node> attributeNodes = this.getChildNodes(doc,node,null, null);
		for (Node a:attributeNodes){
			throw new ParserException(line(a),"This should never hapen. All errors should be handled by now");
		}
		if (!node.getTextContent().isEmpty()){
			property.addValue(property.new DefaultValue( node.getTextContent()));
		}else{
			throw new ParserException(line(node),"The content of parameter is empty.");
		}
		return property;
	}

}
