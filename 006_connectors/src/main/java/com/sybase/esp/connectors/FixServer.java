/*
 * Runs as its own program. It takes the port from the second argument and a file name from the
 * third, accepts one TCP client and streams the file to it byte by byte. start blocks in accept
 * until a client connects, and it leaves the listening socket and the output stream in fields for
 * exit to close. main waits briefly between the two calls. Any exception is logged as fatal and
 * ends the program with status 1.
 */
package com.sybase.esp.connectors;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FIX file server. Started separately. Reads file specified as command-line
 * argument and writes it to a TCP socket.
 * 
 */
public class FixServer
{
   public static final int                  MESSAGEBUF_CAPACITY  = 65536;

   private ServerSocket               serverSocket;

   private OutputStream               out;

   private static Log logger = LogFactory.getLog("com.sybase.esp");

   private FixServer()
   {

   }

   private void start(String ip, int port, String filename) throws Exception
   {
      // Start server listening to a FIX connection
      serverSocket = new ServerSocket(port);
      Socket clientSocket = serverSocket.accept();

      try {
         out = clientSocket.getOutputStream();

         logger.info("Loading FIX data from file '" + filename + "'");
         // The file is sent byte for byte, so non-ASCII data is passed unchanged.
         FileInputStream inf = new FileInputStream(filename);
         try {
            int bc = 0;
            int b;
            // read returns -1 at end of file, which ends the loop; bc counts the bytes for the log
            // line.
            while ((b = inf.read()) >= 0) {
               out.write(b);
               ++bc;
            }

            logger.info("FIX server sent " + bc + " bytes of data to client");
         } finally {
            if (inf != null) {
               inf.close();
            }
         }
      } finally {
         // Closing the client socket also closes its stream, so the client sees the end of the
         // data.
         if (clientSocket != null) {
            clientSocket.close();
         }
      }
   }

   private void exit() throws Exception
   {
      logger.info("Stopping FIX server");
      out.close();
      serverSocket.close();
   }

   public static void main(String[] args)
   {
      FixServer fs = new FixServer();

      try {
         fs.start(args[0], Integer.parseInt(args[1]), args[2]);
         Thread.sleep(5);
         fs.exit();
      } catch (Exception e) {
         logger.fatal(e.getMessage());
         System.exit(1);
      }

      System.exit(0);
   }
}
