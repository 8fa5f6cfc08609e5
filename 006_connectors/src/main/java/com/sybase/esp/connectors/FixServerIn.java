/*
 * Runs as its own program. It accepts one TCP client on the port given as the second argument,
 * copies every byte the client sends into the file named by the third argument, and stops when the
 * client closes the connection. The listening socket is closed right after accept, so no second
 * client can connect. A failure logs a fatal message and exits with status 1.
 */
package com.sybase.esp.connectors;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standalone FIX server example. Started separately. Writes messages received
 * in socket to output file specified as command-line argument, then shuts down.
 * 
 */
public class FixServerIn
{
   private static Log logger = LogFactory.getLog("com.sybase.esp");

   private FixServerIn()
   {
      
   }

   private void start(String ip, int port, String filename) throws Exception
   {
      // Start server listening to a FIX connection
      ServerSocket serverSocket = new ServerSocket(port);
      logger.info("FIX server running on port " + port);
      Socket clientSocket;

      try {
         clientSocket = serverSocket.accept();
      } finally {
         if (serverSocket != null) {
            serverSocket.close();
         }
      }

      InputStream in;
      try {
         in = clientSocket.getInputStream();
         OutputStream w = new FileOutputStream(filename);
         try {
            int b;
            int bc = 0;
            while ((b = in.read()) >= 0) {
               w.write(b);
               ++bc;
            }
            // Closing the file here and nulling w lets the finally skip a second close; if the
            // copy throws, finally still closes the file.
            w.close();
            w = null;

            logger.info(bc + " bytes of data written to file " + filename);
         } finally {
            if (w != null) {
               w.close();
            }
         }
      } finally {
         if (clientSocket != null) {
            clientSocket.close();
         }
      }
   }

   public static void main(String[] args)
   {
      FixServerIn fs = new FixServerIn();

      try {
         fs.start(args[0], Integer.parseInt(args[1]), args[2]);
      } catch (Exception e) {
         logger.fatal(e.getMessage());
         System.exit(1);
      }

      System.exit(0);
   }
}
