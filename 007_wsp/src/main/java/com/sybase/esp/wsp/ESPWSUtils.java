package com.sybase.esp.wsp;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ESPWSUtils {

	// quote character and substitute for ':' inside quoted parts
	final static String QUOTE= "'"; 
	final static String SUB= "\u0000"; 
	
	// password may be enclose within single quotes and contain path character (:)
	public static Credentials createCredentials(String type, String password)
			throws FileNotFoundException, MissingArgumentException {

		if (type == null || type.length()==0) {
			type = "user";
		}
		if (password == null || password.length()==0) {
			password = "sybase:sybase";
		}
		
		// password may be enclose within single quotes and contain path separators
		// (which will be confused by code with delimiter ":")
		if (password != null) {
			int indx1 = password.indexOf(QUOTE);
			if (indx1 > -1) {
				int indx2 = password.lastIndexOf(QUOTE);
				if (indx2 > indx1) {
					String before = password.substring(0, indx1); 
					String inside = password.substring(indx1+1, indx2);
					String fixed = inside.replaceAll(":",SUB);
					
					String after = password.substring(indx2+1); 
					password = before + fixed + after;
				}
			}
		}

		if (type.equals("rsa")) {
			String[] userInfo = password.split(":");
			if (userInfo.length < 2) {
				throw new MissingArgumentException("Invalid credentials");
			}
			
			String validPath = validatePath(userInfo[0]);
			File ksFile = new File(validPath);
			if (!ksFile.exists()) {
				throw new FileNotFoundException(validPath);
			}
			String ksPass = null;
			if (userInfo.length > 2) {
				ksPass = validatePath(userInfo[2]);
			}
			return new Credentials.Builder(Credentials.Type.SERVER_RSA)
									.setUser(userInfo[1])
									.setKeystore(ksFile, ksPass)
									.create();
		}
		
		else if (type.equals("prsa")) {
			String[] userInfo = password.split(":");
			if (userInfo.length < 2) {
				throw new MissingArgumentException("Invalid credentials");
			}
			
			String validPath = validatePath(userInfo[0]);
			
			File ksFile = new File(validPath);
			if (!ksFile.exists()) {
				throw new FileNotFoundException(validPath);
			}
			
			return new Credentials.Builder(Credentials.Type.PROJECT_RSA)
			.setUser(userInfo[1])
			.setPrivateKeyFile(ksFile)
			.create();
		}
		
		else if (type.equals("user")) {
			String[] userInfo = password.split(":");
			if (userInfo.length < 2) {
				throw new MissingArgumentException("Invalid credentials");
			}
			
			return new Credentials.Builder(Credentials.Type.USER_PASSWORD)
										.setUser(userInfo[0])
										.setPassword(validatePath(userInfo[1]))
										.create();
		}
		
		else if (type.equals("kerberos")) {
			System.out.println("WSP realm=" + System.getProperty("java.security.krb5.realm"));
			System.out.println("WSP kdc=" + System.getProperty("java.security.krb5.kdc"));

			String[] userInfo = password.split(":");
			if (userInfo.length < 2) {
				throw new MissingArgumentException("Invalid credentials");
			}
			
			String validatedPath = null; 
			if (userInfo.length > 2) {
				validatedPath = userInfo[2];
				validatedPath = validatePath(validatedPath);
			}
			
			Credentials.Builder builder = new Credentials.Builder(Credentials.Type.KERBEROS);
			builder.setUser(userInfo[0]);
			builder.setService(userInfo[1]);
			builder.setTicketCache(validatedPath);

			return builder.create(); 				
		}
		
		else {
			throw new MissingArgumentException("Missing credentials");
		}
	}
	
	// used only if document has repeating child nodes of the same name (but different attributes)
	// given a parent node, find the value of the named child node
	public static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0)
				.getChildNodes();

		Node nValue = nlList.item(0);

		return nValue.getNodeValue();
	}

	public static String validatePath(String userInfo2) {

		String validPath = userInfo2;
		
		if (validPath != null ) {
			if (validPath.indexOf(SUB) > -1) {
			validPath = validPath.replaceAll(SUB, ":");
			}
		}
		
		return validPath;
	}

	// SSL is used only for the esps protocol
	public static Uri getServerUri(Uri uri) {
		Uri esUri= new Uri.Builder(Uri.UriType.SERVER).setServer(uri.getServerName()).create();
		if (uri.toString().indexOf("esps")>=0) {
			esUri= new Uri.Builder(Uri.UriType.SERVER).setServer(uri.getServerName()).setSSL(true).create();
		}	
		return esUri;
	}
	
	
	public static void main(String[] args) throws Exception {
  
		String ins= 
				"&lt;espdata&gt;" +
						"&lt;InputWindow1 ESP_OPS=&quot;i&quot;" +
						" C_KEY=&quot;501&quot;" +
						" C_TIMESTAMP=&quot;1970-01-01T12:12:00.000&quot;" +
						" /&gt;&lt;InputWindow1 ESP_OPS=&quot;i&quot;" +
						" C_KEY=&quot;502&quot;" +
						" C_TIMESTAMP=&quot;1970-01-01T12:12:00.000&quot;" + 
						" /&gt;&lt;/espdata&gt;";
		
		String ins2= StringEscapeUtils.unescapeXml(ins);
		DocumentBuilder db = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		Document doc = db
				.parse(new InputSource(new StringReader(ins2)));
		doc.getDocumentElement().normalize();
		
		NodeList nodes = doc.getElementsByTagName("InputWindow1");
		
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) node;
				int c= elem.getAttributes().getLength();
				for (int f=0; f<c; f++) {
					
					String s2= elem.getAttributes().getNamedItem("C_TIMESTAMP").toString();
					
					String[] s3= s2.split("=");
					System.out.println("Item #" + i + "==" + s3[1]);
				}
			}
		}
		
		
	}
}
