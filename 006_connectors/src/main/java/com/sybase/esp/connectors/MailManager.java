package com.sybase.esp.connectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

public class MailManager {

	private String subjectPattern;
	private Folder folder;
	private Store store;
	
	public MailManager(String subjectPattern) {
		this.subjectPattern = subjectPattern;
	}
	
	/**
	 * useSSL is ignored; the store always uses plain "imap".
	 */
	public void connect(String host, final String username, final String password, 
			boolean useSSL) throws Exception {
		// Changes the JVM-wide system properties, so the host setting is visible to everything
		// else in the process.
		Properties props = System.getProperties();
		props.put("mail.imap.host", host);
		Authenticator authenticator = new Authenticator() {
	        public PasswordAuthentication getPasswordAuthentication() {
	            return new PasswordAuthentication(username, password);
	        }
		};
		// getDefaultInstance returns the shared session once created, so a later call with another
		// host or credentials may reuse the first.
		Session session = Session.getDefaultInstance(props, authenticator);
		store = session.getStore("imap");
		store.connect();
		folder = store.getFolder("inbox");
	}
	
	public void disconnect() throws Exception {
		store.close();
	}
	
	/**
	 * Returns the content of each message whose whole subject matches the regular expression; with
	 * delete, those messages are flagged and expunged on close.
	 */
	public List<String> getMessages(boolean delete) throws Exception {
		folder.open(delete ? Folder.READ_WRITE : Folder.READ_ONLY);
		Message[] allMessages = folder.getMessages();
		
		List<String> ret = new ArrayList<String>();
		for (int i=0; i<allMessages.length; i++) {
			// A message with no subject returns null here and throws.
			if (allMessages[i].getSubject().matches(subjectPattern)) {
				Object content = allMessages[i].getContent();
				ret.add(content.toString());			
				if (delete) 
					allMessages[i].setFlag(Flags.Flag.DELETED, true);
			}
		}
		folder.close(delete);	
		return ret;
	}
	
	public int purgeMessages() throws Exception {
		folder.open(Folder.READ_WRITE);
		Message[] allMessages = folder.getMessages();
		
		for (int i=0; i<allMessages.length; i++) {
			if (allMessages[i].getSubject().matches(subjectPattern)) {
				allMessages[i].setFlag(Flags.Flag.DELETED, true);
			}
		}
		// Closing with false does not expunge, so flagged messages are only removed if the server
		// or a later expunge does it.
		folder.close(false);
		// Returns the number of messages in the folder, not the number that matched.
		return allMessages.length;
	}
}
