/*
 * Runs as its own program. It accepts one TCP client on the port in the second argument, writes
 * the file named by the third argument to it byte by byte, and reports progress on standard
 * output. start does all the work, including closing the listening socket. main then pauses a few
 * milliseconds and exits with status 0, or it logs a fatal message and exits with status 1 on any
 * exception.
 */
package com.sybase.esp.connectors;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standalone FIX server example. Started separately. Reads the file specified
 * as command-line argument and writes it to a TCP socket.
 * 
 */
public class FixServerOut
{
   private ServerSocket               serverSocket;

   private OutputStream               out;

   private static Log logger = LogFactory.getLog("com.sybase.esp");

   private FixServerOut()
   {

   }

   private void start(String ip, int port, String filename) throws Exception
   {
      System.out.println("Starting FIX server on port " + port);

      // Start server listening on a FIX connection
      serverSocket = new ServerSocket(port);
      Socket clientSocket = serverSocket.accept();

      FileInputStream inf = new FileInputStream(filename);
      int bc = 0;
      try {
         out = clientSocket.getOutputStream();
         System.out.println("Loading FIX data from file '" + filename + "'");
         int b;
         while ((b = inf.read()) >= 0) {
            out.write(b);
            ++bc;
         }
      } finally {
         // The file and the client socket are both closed even if the copy fails, and closing the
         // socket ends the client's read.
         if (inf != null) {
            inf.close();
         }
         if (clientSocket != null) {
            clientSocket.close();
         }
      }
      
      System.out.println("FIX server sent " + bc + " bytes of data to client");

      out.close();
      serverSocket.close();
   }

   public static void main(String[] args)
   {
      FixServerOut fs = new FixServerOut();

      try {
         fs.start(args[0], Integer.parseInt(args[1]), args[2]);
         Thread.sleep(5);
         System.exit(0);
      } catch (Exception e) {
         logger.fatal(e.getMessage());
         System.exit(1);
      }

   }
}
