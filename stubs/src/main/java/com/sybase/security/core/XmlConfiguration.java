/*
 * Stand-in for the outside security framework's (CSI) XmlConfiguration, which can't be had here.
 * Reads a security configuration file of this plain form:
 *
 *   <CSI>
 *     <LoginModule provider="class name" controlFlag="required|requisite|sufficient|optional">
 *       <Option name="option name">value</Option>
 *     </LoginModule>
 *     ...
 *   </CSI>
 *
 * and flattens it into the CSI.* keys of SecConfiguration: the n-th LoginModule (from 0) gives
 * CSI.loginModule.<n>.provider, .controlFlag (when given) and .options.<name>.
 */
package com.sybase.security.core;

import com.sybase.security.SecConfiguration;
import com.sybase.security.SecException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlConfiguration implements SecConfiguration
{
  private File m_file;

  public void setFile(File file)
  {
    m_file = file;
  }

  @Override
  public Map<String, String> getConfiguration() throws SecException
  {
    if (m_file == null)
    {
      throw new SecException("no security configuration file is set");
    }

    Element root;
    try
    {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m_file).getDocumentElement();
    }
    catch (Exception ex)
    {
      throw new SecException("cannot read security configuration file " + m_file + ": " + ex.getMessage(), ex);
    }
    if (!root.getTagName().equals("CSI"))
    {
      throw new SecException(m_file + ": root element is " + root.getTagName() + ", expected CSI");
    }

    Map<String, String> map = new LinkedHashMap<String, String>();
    int n = 0;
    for (Element module : children(root, "LoginModule"))
    {
      String key = "CSI.loginModule." + n++ + ".";
      String provider = module.getAttribute("provider").trim();
      if (provider.isEmpty())
      {
        throw new SecException(m_file + ": a LoginModule has no provider");
      }
      map.put(key + "provider", provider);
      if (module.hasAttribute("controlFlag"))
      {
        map.put(key + "controlFlag", module.getAttribute("controlFlag").trim());
      }
      for (Element option : children(module, "Option"))
      {
        String name = option.getAttribute("name").trim();
        if (name.isEmpty())
        {
          throw new SecException(m_file + ": an Option of " + provider + " has no name");
        }
        map.put(key + "options." + name, option.getTextContent().trim());
      }
    }
    return map;
  }

  /** The child elements of parent, all of which must be named tag. */
  private List<Element> children(Element parent, String tag) throws SecException
  {
    List<Element> list = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        Element e = (Element) nodes.item(i);
        if (!e.getTagName().equals(tag))
        {
          throw new SecException(m_file + ": unexpected element " + e.getTagName() + " in " + parent.getTagName());
        }
        list.add(e);
      }
    }
    return list;
  }
}
