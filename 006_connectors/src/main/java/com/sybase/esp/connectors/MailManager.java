/*
 * Reads or deletes messages in an IMAP inbox whose subject matches a regular expression fixed at
 * construction. connect must run first, since getMessages and purgeMessages use the store and
 * folder it sets, and disconnect closes that store. Each of those two methods opens the folder
 * itself and closes it before returning, so every call is a fresh pass over the inbox. getMessages
 * returns one text per matching message, taken from the first text part found depth-first.
 */
package com.sybase.esp.connectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

public class MailManager {

	private String subjectPattern;
	private Folder folder;
	private Store store;
	
	/**
	 * The pattern goes to String.matches, which must match the whole subject: "Alert" does not
	 * match "Alert: disk", but ".*Alert.*" does.
	 */
	public MailManager(String subjectPattern) {
		this.subjectPattern = subjectPattern;
	}
	
	/**
	 * useSSL selects the "imaps" store instead of plain "imap".
	 */
	public void connect(String host, final String username, final String password, 
			boolean useSSL) throws Exception {
		// These are the JVM-wide system properties, so the host entry written here stays set for
		// every later mail session in the process.
		Properties props = System.getProperties();
		String protocol = useSSL ? "imaps" : "imap";
		props.put("mail." + protocol + ".host", host);
		Authenticator authenticator = new Authenticator() {
	        public PasswordAuthentication getPasswordAuthentication() {
	            return new PasswordAuthentication(username, password);
	        }
		};
		Session session = Session.getInstance(props, authenticator);
		store = session.getStore(protocol);
		store.connect();
		// The inbox is only looked up here, not opened.
		folder = store.getFolder("inbox");
	}
	
	public void disconnect() throws Exception {
		store.close();
	}
	
	public List<String> getMessages(boolean delete) throws Exception {
		// The folder is opened for writing only when deleting, and folder.close(delete) below
		// expunges the flagged messages only in that case.
		folder.open(delete ? Folder.READ_WRITE : Folder.READ_ONLY);
		Message[] allMessages = folder.getMessages();
		
		List<String> ret = new ArrayList<String>();
		for (int i=0; i<allMessages.length; i++) {
			// A message with no subject is matched as an empty subject.
			String subject = allMessages[i].getSubject();
			if ((subject == null ? "" : subject).matches(subjectPattern)) {
				String text = getText(allMessages[i]);
				// A missing text becomes "", so the list holds exactly one entry per matching
				// message, in folder order.
				ret.add(text == null ? "" : text);			
				if (delete) 
					allMessages[i].setFlag(Flags.Flag.DELETED, true);
			}
		}
		folder.close(delete);	
		return ret;
	}
	
	/**
	 * Content that is not multipart is returned through toString. For multipart content the body
	 * parts are tried in order, recursing into text or multipart parts, and the first non-null
	 * result wins. For example, an image part followed by a text/plain part yields the plain text.
	 * The method returns null if no part yields text.
	 */
	private static String getText(Part part) throws Exception {
		Object content = part.getContent();
		if (!(content instanceof Multipart))
			return content.toString();
		Multipart multipart = (Multipart) content;
		for (int j = 0; j < multipart.getCount(); j++) {
			Part bodyPart = multipart.getBodyPart(j);
			if (bodyPart.isMimeType("text/*") || bodyPart.isMimeType("multipart/*")) {
				String text = getText(bodyPart);
				if (text != null)
					return text;
			}
		}
		return null;
	}
	
	/**
	 * Returns the number of matching messages flagged for deletion, using the same subject test as
	 * getMessages.
	 */
	public int purgeMessages() throws Exception {
		folder.open(Folder.READ_WRITE);
		Message[] allMessages = folder.getMessages();
		int count = 0;
		
		for (int i=0; i<allMessages.length; i++) {
			String subject = allMessages[i].getSubject();
			if ((subject == null ? "" : subject).matches(subjectPattern)) {
				allMessages[i].setFlag(Flags.Flag.DELETED, true);
				count++;
			}
		}
		// Closing with true expunges the flagged messages.
		folder.close(true);
		return count;
	}
}
