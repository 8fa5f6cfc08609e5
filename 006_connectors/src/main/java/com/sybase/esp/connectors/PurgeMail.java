/*
 * Command-line tool taking a host, username, password and subject regex. It deletes matching inbox
 * messages through MailManager over plain IMAP and prints the count. On failure it prints the
 * error message and exits with 1.
 */
package com.sybase.esp.connectors;

public class PurgeMail {

	
	public static void main(String[] args) {
		String host = args[0];
		String username = args[1];
		String password = args[2];
		String subjectPattern = args[3];
		
		MailManager mm = new MailManager(subjectPattern);
		try {
			// useSSL is false here, so the store is plain "imap".
			mm.connect(host, username, password, false);
			int msgsPurged = mm.purgeMessages();
			mm.disconnect();
			System.out.println("Purged "+ msgsPurged + " messages from " + host);
		} catch (Exception e) {			
			System.err.println("ERROR: " + e.getMessage());			
			System.exit(1);
		} 
		System.exit(0);
	}
}
