/*
 * Stand-in for the adapter toolkit's runtime, which can't be had here: the program that
 * $ESP_HOME/adapters/framework/bin/start.sh runs with an adapter configuration file. It reads the file (an XML
 * document; its first Name element names the adapter) and, when a cluster controller started it
 * (_ESP_CLUSTER_MANAGED=1 with ESP_APPLICATION_SESSION_ID and ESP_APPLICATION_PRIMARY_MANAGER set, see 003
 * plugins/apptypes/FrameworkAdapter), registers and heartbeats with the manager through the cluster's own
 * container library (com.sybase.esp.cluster.container.Container over /websocket) until the manager asks it
 * to stop. It moves no data.
 */
package com.sybase.esp.adapter.framework;

import com.sybase.esp.cluster.container.Container;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.w3c.dom.NodeList;

public class AdapterRunner extends Container
{
  private final CountDownLatch m_stop = new CountDownLatch(1);

  private AdapterRunner(String sessionId, List<String> managers)
  {
    super(sessionId, managers);
  }

  @Override
  public boolean stopRequested()
  {
    m_stop.countDown();
    return true;
  }

  public static void main(String[] args) throws Exception
  {
    BasicConfigurator.configure();
    if (args.length != 1)
    {
      System.err.println("usage: start.sh <adapter configuration file>");
      System.exit(2);
    }
    NodeList names = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]))
        .getElementsByTagName("Name");
    String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : args[0];
    String sessionId = System.getenv("ESP_APPLICATION_SESSION_ID");
    String manager = System.getenv("ESP_APPLICATION_PRIMARY_MANAGER");
    // This stub exits with status 1 outside a cluster controller, while the toolkit's start.sh
    // also runs adapters on their own.
    if (!"1".equals(System.getenv("_ESP_CLUSTER_MANAGED")) || sessionId == null || manager == null)
    {
      System.err.println("adapter " + name + ": only runs when started by a cluster controller");
      System.exit(1);
    }
    System.out.println("adapter " + name + " starting");
    AdapterRunner runner = new AdapterRunner(sessionId, Collections.singletonList(manager));
    runner.start();
    runner.m_stop.await();
    System.out.println("adapter " + name + " stopped");
    System.exit(0);
  }
}
