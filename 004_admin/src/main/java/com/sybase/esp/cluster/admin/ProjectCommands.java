/*
 * Prints project information to the console for CLI commands: a project's modelled stream names,
 * one stream's column schema, and per-instance deployment details. The first two methods open a
 * Project from the Server, connect with a 60 * 1000 timeout, and close it in a finally block even
 * when printing fails. getProjectDetail does not connect to the project. It asks the server
 * controller for the deployments instead. All output goes through Console's format, header and
 * columns helpers.
 */
package com.sybase.esp.cluster.admin;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Server;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.security.auth.login.LoginException;

/**
 * This class is for the methods for Project Commands used by the
 * CLI console to get streams information, schema information and
 * some project detail information.
 */
public class ProjectCommands {

  /**
   * Prints the workspace, the project and a 30-wide "Streams" header, then one indented line per
   * modelled stream name.
   */
  static void listAllStreams(Server server, String workspace, String project)
          throws EntityNotFoundException, IOException, ServerErrorException,
          LoginException {

    // Starts the output with a blank line so it is set apart from the "> " prompt line.
    Console.prompt("");

    Project prj = null;

    try {
      prj = server.getProject(workspace, project);
      // The timeout is 60 * 1000 = 60000.
      prj.connect(60 * 1000);

      String[] streamNames = prj.getModelledStreamNames();

      Console.format(0, "Workspace", workspace);
      Console.format(0, "Project", project);
      Console.header(1, "Streams", 30);
      for (String name : streamNames) {
        Console.columns(1, name);
      }
    } finally {
      // prj is still null if getProject threw, so there is nothing to close.
      if (null != prj) {
        prj.close();
      }
    }
  }

  /**
   * Lists the schema of a stream.
   *
   * @param workspace the name of the workspace containing the application
   * @param project   the name of the application containing the stream
   * @param stream    the name of the stream in the <code>project</code>
   */
  static void listSchema(Server server, String workspace, String project,
                         String stream) throws EntityNotFoundException, IOException,
          ServerErrorException, LoginException {

    Console.prompt("");

    Project prj = null;

    try {
      prj = server.getProject(workspace, project);
      prj.connect(60 * 1000);

      Stream strm = null;
      try {
        // A missing stream is reported as an error, not thrown. The early return still runs the
        // finally block, so the project is closed.
        strm = prj.getStream(stream);
      } catch (NoSuchElementException e) {
        Console.error("stream not found");
        return;
      }

      Console.format(0, "Workspace", workspace);
      Console.format(0, "Project", project);
      Console.format(0, "Stream", stream);
      Console.columns(1, "Column Name", "Type", "Primary Key");
      Console.columns(1, "-----------", "----", "-----------");

      Schema schema = strm.getEffectiveSchema();
      // A null schema or one with zero columns prints only the column headings.
      if ((schema != null) && (schema.getColumnCount() > 0)) {
        String[] columnNames = schema.getColumnNames();
        Schema.DataType[] columnTypes = schema.getColumnTypes();
        boolean[] keyIndicatorArray = schema.getKeyIndicatorArray();
        for (int i = 0; i < schema.getColumnCount(); i++) {
          // The name, type and key arrays are parallel and read at the same index i. A key column
          // shows "yes" and any other column shows "-".
          Console.columns(1,
                  columnNames[i].trim(),
                  columnTypes[i].toString().trim().toLowerCase(),
                  keyIndicatorArray[i] ? "yes" : "-");
        }
      }
    } finally {
      if (null != prj) {
        prj.close();
      }
    }
  }

  /**
   * Unlike the methods above, this one does not open or close a Project. It reads deployment
   * records from the server controller.
   */
  static void getProjectDetail(Server server, String workspace, String project)
          throws IOException, ServerErrorException, LoginException {

    Console.prompt("");
    Project.Deployment[] deployments =
            server.getServerController().getDeployments(workspace, project);

    Console.format(0, "Workspace", workspace);
    Console.format(0, "Project", project);

    for (Project.Deployment deployment : deployments) {
      // Each deployment gets a 50-wide header naming its instance index, for example "Instance :
      // 0".
      Console.header(1, "Instance : " + deployment.getInstanceIndex(), 50);

      // A null instance id is treated as an instance that is not running, so only "[not running]"
      // is printed for it.
      if (deployment.getInstanceId() != null) {
        Console.format(1, "Instance Id", deployment.getInstanceId());
        Console.format(1, "Command Host", deployment.getHost());
        Console.format(1, "Command Port", deployment.getCommandPort());
        Console.format(1, "Gateway Host", deployment.getGatewayHost());
        Console.format(1, "Gateway Port", deployment.getGatewayPort());
        Console.format(1, "Sql Port", deployment.getSqlPort());
        Console.format(1, "SSL Enabled", deployment.isSslEnabled());
        Console.format(1, "Big Endian", deployment.isBigEndian());
        Console.format(1, "Address Size", deployment.getAddressSize());
        Console.format(1, "Date Size", deployment.getDateSize());
        Console.format(1, "Money Precision",
                deployment.getLegacyMoneyPrecision());
        Console.format(1, "Pid", deployment.getPid());
        Console.format(1, "Topology Ignored", deployment.isTopologyIgnored());
        Console.format(1, "Timer Interval",
                deployment.getPerformanceTimerInterval());
        Console.format(1, "Active-Active", deployment.isAa());
        // The role line is printed only when the instance is active-active.
        if (deployment.isAa()) {
          Console.format(1, "Active-Active Role", deployment.getAaRole());
        }
      } else {
        Console.columns(1, "[not running]");
      }
    }
  }
}
