/*
 * Reads the manager section of a node's settings into an enabled flag and an application heartbeat
 * timeout in milliseconds. The settings come either from an XML element or from a parsed Config
 * object. Both configure methods log a fatal message before they return false, and both reject a
 * timeout below 4500.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.MacroService;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagerConfig
{
  private static Logger LOGGER = Logger.getLogger(ManagerConfig.class);

  protected boolean m_enabled = false;

  /**
   * Default of 20000 ms, kept when no timeout is configured.
   */
  protected long m_applicationHeartbeatTimeout = 20000L;

  protected boolean configure(Element xml,
                              boolean standalone,
                              MacroService macroService,
                              CipherService cipherService)
  {
    String enable = xml.getAttribute("enabled").trim();

    if (!Utils.isTrue(enable)) {
      m_enabled = false;
      // When the manager is disabled, standalone mode reports failure (false) while a clustered
      // node carries on (true); no child elements are read in either case.
      return standalone ? false : true;
    } else {
      m_enabled = true;
    }

    Element child;

    int applicationHeartbeatTimeout;

    NodeList children = xml.getChildNodes();

    for (int i = 0; i < children.getLength(); i++) {

      if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {

        child = (Element)children.item(i);

        if (child.getTagName().equalsIgnoreCase("ApplicationHeartbeatTimeout")) {

          String str = child.getTextContent().trim();

          try {

            // Integer.parseInt rejects decimals, blanks and values outside int range, so "4500.0"
            // or an empty element fails here.
            applicationHeartbeatTimeout = Integer.parseInt(str);

          } catch (NumberFormatException ex) {
            Message._700205.fatal(LOGGER, str);
            return false;
          }

          // The value is stored before the range check, so a rejected value below 4500 stays in
          // the field after false is returned.
          m_applicationHeartbeatTimeout = applicationHeartbeatTimeout;

          // minimum allowed application heartbeat timeout is 4500ms
          if (m_applicationHeartbeatTimeout < 4500L) {
            Message._700206.fatal(LOGGER,
                                  Long.toString(m_applicationHeartbeatTimeout),
                                  Integer.toString(4500));
            return false;
          }
        }
        // Logged once for every element child, whatever its tag, reporting the timeout in effect
        // so far.
        Message._700204.info(LOGGER,
                             Long.toString(m_applicationHeartbeatTimeout));
      }
    }

    return true;
  }

  public boolean configure(Config config,
                           NodeConfig nodeConfig)
  {
    // The enabled flag comes from this node's own manager settings, but the timeout below comes
    // from the global manager settings; the node entry must exist, which NodeConfig checks before
    // calling.
    m_enabled = config.getNode(nodeConfig.m_name).getManager().isEnabled();

    if (!m_enabled) {
      return true;
    }

    if (config.getManager().getApplicationHeartbeatTimeout() != null) {
      // Applied only when the global value is set; otherwise the 20000 default stays.
      m_applicationHeartbeatTimeout = config.getManager().getApplicationHeartbeatTimeout().intValue();

      if (m_applicationHeartbeatTimeout < 4500L) {
        Message._700441.fatal(LOGGER,
                              Long.toString(m_applicationHeartbeatTimeout),
                              Integer.toString(4500));
        return false;
      }
      Message._700442.info(LOGGER,
                           Long.toString(m_applicationHeartbeatTimeout));
    }

    return true;
  }
}
