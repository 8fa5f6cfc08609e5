/*
 * Reads an XML document of data service definitions and turns each <Service> element into a
 * ServerController.DataServiceConfig. Both fromXml methods end in the Document variant, which
 * builds a fresh instance holding the two ciphers and calls parseServices on the root.
 * parseServices hands each Service child to parseService, which stores the finished config in a
 * name-keyed TreeMap that is returned as an array. Encrypted parameter values are decrypted with
 * one cipher and re-encrypted with the other. A service that fails to parse is reported on stderr
 * and skipped, without aborting the rest.
 */
package com.sybase.esp.sdk.internal;

import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.ServerController;
import com.sybase.esp.sdk.exception.XmlParseException;
import com.sybase.esp.system.crypto.Cipher;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @exclude from javadoc
 * Legacy data service config decrypter
 * 
 * Used to convert Legacy data service config to new format
 */
public class LegacyService {

  //--- Parsed data services, keyed by name
  private Map<String, ServerController.DataServiceConfig> m_dataservices = new TreeMap<String, ServerController.DataServiceConfig>();

  //--- Cipher decrypt
  private Cipher m_fromCipher;         

  //--- Cipher encrypt
  private Cipher m_toCipher;
  
  /**
   * Takes an input file with xml data service configuration and converts it
   * @param file - input file with xml configuration 
   * @param fromCipher - cipher 
   * @param toCipher - to encrypt
   * @return array with data service configurations
   * @throws SAXException - dom parser 
   * @throws IOException - file access
   * @throws ParserConfigurationException - couldn't parse configuration
   * @throws XmlParseException - content of xml does not correspond
   */
  public static ServerController.DataServiceConfig[] fromXml(File file, Cipher fromCipher, Cipher toCipher) throws SAXException, IOException,
      ParserConfigurationException, XmlParseException {
    // Parsing uses getDocumentBuilder, so external entities and DTDs are not loaded; malformed XML
    // surfaces as SAXException before any service is read.
    return fromXml(getDocumentBuilder().parse(file), fromCipher, toCipher);
  }

  /**
   * Takes an input document with xml configarion and converts
   * @param donc - document with xml configuration
   * @param fromCipher - cipher
   * @param toCipher - to encrypt
   * @return array with data service configurations
   * @throws XmlParseException - content of xml does not correspond
   */
  public static ServerController.DataServiceConfig[] fromXml(Document donc, Cipher fromCipher, Cipher toCipher) throws XmlParseException {
    Element root = donc.getDocumentElement();
    // A new instance per call keeps the accumulated map from being shared between calls.
    LegacyService lsc = new LegacyService(fromCipher, toCipher);
    lsc.parseServices(root);
    // Values come out in ascending, case-sensitive name order from the TreeMap; the array is empty
    // when no service parsed successfully.
    return lsc.m_dataservices.values().toArray(new ServerController.DataServiceConfig[lsc.m_dataservices.size()]);     
  }
  
  private LegacyService(Cipher fromCipher, Cipher toCipher) {
    m_fromCipher = fromCipher;
    m_toCipher = toCipher;
  }
  
  private void parseServices(Element el) throws XmlParseException {
    // The root name is matched ignoring case, so <services> is accepted as well as <Services>.
    if (!el.getNodeName().equalsIgnoreCase("Services")) {
        throw new XmlParseException("<Services> element is not defined");
    }

    NodeList nodeList = el.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
        // Text and comment nodes are skipped, and element children not named Service are ignored.
        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element child = (Element) nodeList.item(i);
            if (child.getTagName().equalsIgnoreCase("Service")) {
                try {
                    parseService(child);
                } catch (XmlParseException e) {
                    // Only XmlParseException is caught here, so one bad service (for example, an
                    // unnamed parameter) is dropped while later services are still parsed.
                    System.err.println("A service definition is skipped, reason: " + e.getMessage());
                }
            }
        }
    }
  }

  private void parseService(Element el) throws XmlParseException {
    if (!el.getNodeName().equalsIgnoreCase("Service")) {
        throw new XmlParseException("<Service> element is not defined");
    }

    NamedNodeMap attrMap = el.getAttributes();
    String name = null;
    Map<String, String> attrs = new TreeMap<String, String>();
    // Name is matched in any case; all other attribute names are lowercased, so Host and HOST
    // collapse to one "host" entry, and one of the two values wins.
    for (int i = 0; i < attrMap.getLength(); i++) {
        Node node = attrMap.item(i);
        if (node.getNodeName().equalsIgnoreCase("Name")) {
            name = node.getNodeValue().trim();
        } else {
            String attrName = node.getNodeName().toLowerCase();
            attrs.put(attrName, node.getNodeValue().trim());
        }
    }

    // The name is trimmed first, so a whitespace-only name is rejected too.
    if (name == null || name.isEmpty()) {
        throw new XmlParseException("Service \"Name\" attribute does not exist or is null");
    }
    
    ServerController.DataServiceConfig ds = new ServerController.DataServiceConfig(name);
    // Attributes are added in sorted key order because attrs is a TreeMap.
    for (Map.Entry<String, String> entry : attrs.entrySet()) {
      ds.addAttribute(ds.new Attribute(entry.getKey(), entry.getValue()));
    }
    
    NodeList nodeList = el.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
            Element child = (Element) nodeList.item(i);
            if (child.getTagName().equalsIgnoreCase("Parameter")) {
                attrMap = child.getAttributes();
                String n = null;
                String e = null;
                // Parameter attributes other than Name and Encrypted are ignored.
                for (int j = 0; j < attrMap.getLength(); j++) {
                    Node node = attrMap.item(j);
                    if (node.getNodeName().equalsIgnoreCase("Name")) {
                        n = node.getNodeValue().trim();
                    } else if (node.getNodeName().equalsIgnoreCase("Encrypted")) {
                        e = node.getNodeValue().trim();
                    }
                }

                // One unnamed parameter rejects the whole service, because the exception leaves
                // parseService before the config is stored.
                if (n == null || n.isEmpty()) {
                    throw new XmlParseException("Parameter \"Name\" attribute does not exist or is null");
                }
                
                boolean isEncrypted = false;
                boolean isDBType = n.equalsIgnoreCase("DbType");                
                // getTextContent includes text from nested elements, trimmed at both ends.
                String value = child.getTextContent().trim();                
                Server.DataService.Property p = ds.new Property(n);
                
                // Only "true" in any letter case marks a value as encrypted; any other or absent
                // value means plain text.
                if (e != null && e.equalsIgnoreCase("true")) {
                  isEncrypted = true;
                }

                // DbType is rejected before the cipher checks, so an encrypted DbType fails even
                // when both ciphers are present.
                if (isEncrypted) {
                  if (isDBType)
                    throw new XmlParseException("DbType parameter cannot be encrypted");
                  
                  if (m_fromCipher == null)
                    throw new XmlParseException("Missing key store information");

                  if (m_toCipher == null)
                    throw new XmlParseException("Missing cipher information");

                  try {
                    // The stored text is treated as UTF-8 bytes for decryption, and the
                    // re-encrypted bytes are decoded back to a String as UTF-8.
                    byte[] decrypted = m_fromCipher.decrypt(value.getBytes(StandardCharsets.UTF_8));
                    byte[] encrypted = m_toCipher.encrypt(decrypted);
                    value = new String(encrypted, StandardCharsets.UTF_8);
                    p.setProtected(true);
                  } 
                  catch (CipherException ce) {
                    // Wrapping the cipher failure as XmlParseException makes parseServices skip
                    // this service instead of failing the whole document.
                    throw new XmlParseException(ce.getMessage());
                  }                    
                }
                
                //--- DbType is also put into the attributes
                if (isDBType) {
                  // This value is always plain text, since an encrypted DbType was rejected above.
                  ds.addAttribute(ds.new Attribute(n, value));
                }
                // The ValueObject carries the isEncrypted flag along with the re-encrypted text.
                p.addValue(p.new DefaultValue(p.new ValueObject(value, isEncrypted))); 
                ds.addProperty(p);
            }
        }
    }

    // The config is stored only after every parameter succeeded, so a failed service leaves no
    // partial entry; a later service with the same name replaces an earlier one.
    m_dataservices.put(ds.getName(), ds);
  }

  /**
   * A new factory and builder are made on each call, so no DocumentBuilder is shared between
   * callers.
   */
  public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // XInclude processing is disabled, so included documents are not fetched either.
    factory.setXIncludeAware(false);
    factory.setNamespaceAware(true);
    // Do not resolve external entities or DTDs
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder();
  }
}
