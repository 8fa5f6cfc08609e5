package com.sybase.esp.connectors;

import java.util.List;

public class GetPurgeMail
{
   public static void main( String args[] ) 
   {
      String host = args[0];
      String user = args[1];
      String pass = args[2];
      String subjectPattern = args[3];

      // Arguments are host, user, password and the subject regular expression of the INBOX mails
      // to get and delete; too few of them throws before the try block.
      MailManager m = new MailManager(subjectPattern);
      List messages = null;

      try {
         m.connect(host, user, pass, false);
         // The true flag and false in connect select MailManager options whose effect is not
         // defined here.
         messages = m.getMessages(true);
         m.disconnect();
      } catch ( Exception e ) {
         System.err.println("ERROR: " + e.getMessage());
         System.exit(1);
      }
      // Assumes getMessages returns Strings; any other element type fails at this cast.
      for (String current : (List<String>) messages) {
         System.out.println(current);
      }
      System.exit(0);
   }
}
