/*
 * Sends one email per row of stream values over SMTP. init must run first: it stores the settings
 * and resolves column names to positions in allColumnNames, returning an error string or null.
 * send builds the recipients, subject, Importance header and body from a row, then tries to
 * deliver. It returns a status string instead of throwing.
 */
package com.sybase.esp.connectors;

import com.sun.mail.smtp.SMTPTransport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SmtpConnector {

	private static final int TIMEOUT = 5000;

	private String smtpHost;

	private String from;

	private int resendAttempts;

	private boolean showColumnNames;

	private String streamName;

	/**
	 * Holds the positions of the body columns in output order; it is built by makeColumnIndexes.
	 */
	private List<Integer> columnIndexes;
	
	private String[] allColumnNames;

	private int toColumnIndex;
	
	/**
	 * A value of -1 here, and in the bcc and importance indexes, means the column is not used.
	 */
	private int ccColumnIndex;
	
	private int bccColumnIndex;
	
	private int subjectColumnIndex;
	
	private int importanceColumnIndex;
	
	private boolean useTLS = false;
	
	private boolean useSSL = false;
	
	private int smtpPort = 25;
	
	private boolean doAuthentication = true;
	
	private String smtpUsername;
	
	private String smtpPassword;

	public String init(String smtpHost, String from, int resendAttempts,
			boolean showColumnNames, String toColumnName, String ccColumnName,
			String bccColumnName,
			String subjectColumnName, String importanceColumnName,
			String columnSelection, String streamName,
			String[] allColumnNames, int smtpPort, boolean useSSL, boolean useTLS,
			String smtpUsername, String smtpPassword) {
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		this.from = from;
		this.resendAttempts = resendAttempts;
		this.showColumnNames = showColumnNames;
		this.streamName = streamName;
		this.allColumnNames = allColumnNames;
		this.useSSL = useSSL;
		this.useTLS = useTLS;		
		this.smtpUsername = smtpUsername;
		this.smtpPassword = smtpPassword;
		// Authentication is used exactly when a non-empty username is given.
		if (smtpUsername != null && smtpUsername.length() > 0)
			doAuthentication = true;
		else
			doAuthentication = false;
		
		// This call needs allColumnNames, which was assigned above.
		String ret = makeColumnIndexes(columnSelection);
		if (ret != null)
			return ret;
		
		// The to and subject columns are required, so an unknown name returns an error. The cc,
		// bcc and importance names must be non-null; an empty name gives -1 and leaves that column
		// unused.
		toColumnIndex = getColumnIndex(toColumnName);
		if (toColumnIndex < 0) {
			return "SmtpConnector ERROR: Stream " + streamName
					+ " has no column " + toColumnName;
		}
		
		ccColumnIndex = getColumnIndex(ccColumnName);
		if (ccColumnName.length()>0 && ccColumnIndex < 0) {
			return "SmtpConnector ERROR: Stream " + streamName
					+ " has no column " + ccColumnName;
		}
		
		bccColumnIndex = getColumnIndex(bccColumnName);
		if (bccColumnName.length()>0 && bccColumnIndex < 0) {
			return "SmtpConnector ERROR: Stream " + streamName
					+ " has no column " + bccColumnName;
		}

		subjectColumnIndex = getColumnIndex(subjectColumnName);
		if (subjectColumnIndex < 0) {
			return "SmtpConnector ERROR: Stream " + streamName
					+ " has no column " + subjectColumnName;
		}

		importanceColumnIndex = getColumnIndex(importanceColumnName);
		if (importanceColumnName.length()>0 && importanceColumnIndex < 0) {
			return "SmtpConnector ERROR: Stream " + streamName
					+ " has no column " + importanceColumnName;
		}

		return null;
	}

	/**
	 * Create the list of column indexes we want to use for email body
	 */
	private String makeColumnIndexes(String columnSelection) {
		columnIndexes = new ArrayList<Integer>();		
		// A blank selection puts every column into the body, in stream order.
		if (columnSelection.trim().length() == 0) {
			//Default is to include all columns in payload
			for (int i = 0; i < allColumnNames.length; i++)
				columnIndexes.add(i);
			return null;
		}

		// Names are colon-separated and trimmed, keep their order and duplicates, and match
		// exactly with case. For example, "price : sym" over columns [sym, price] gives [1, 0].
		// The first unknown name returns an error.
		String[] names = columnSelection.split(":");
		columnIndexes = new ArrayList<Integer>();
		for (String name : names) {
			name = name.trim();
			int index = -1;
			for (int i = 0; i < allColumnNames.length; i++) {
				if (allColumnNames[i].equals(name)) {
					index = i;
					break;
				}
			}
			if (index < 0) {
				return "SmtpConnector ERROR: Stream " + streamName
						+ " has no column " + name;
			}
			columnIndexes.add(index);
		}
		return null;
	}
	
	private int getColumnIndex(String columnName){
		for (int i = 0; i < allColumnNames.length; i++) {
			if (allColumnNames[i].equals(columnName)) {
				return i;
			}
		}
		// The first exact match wins, and -1 means the name is absent.
		return -1;
	}

	public String send(String[] values) {

		// Properties and the session are rebuilt on every call from the fields set by init.
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpHost);
		props.put("mail.smtp.port", Integer.toString(smtpPort));
		// Timeouts are in milliseconds (5 seconds); they are passed as Integer, not String.
		props.put("mail.smtp.connectiontimeout", TIMEOUT);
		props.put("mail.smtp.timeout", TIMEOUT);
		props.put("mail.transport.protocol", (useSSL ? "smtps" : "smtp"));
		props.put("mail.smtp.user", from.toString());
		if (useTLS)
			props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", Boolean.toString(doAuthentication));

		Session session = Session.getInstance(props, null);

		// values is indexed by column position and must cover every index resolved in init.
		String subject = values[subjectColumnIndex];

		Message msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(from));
			
			if (values[toColumnIndex] != null){
				for (String emailAddress : values[toColumnIndex].split(";")) {
					msg.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));
				}
			}
			
			if (ccColumnIndex >= 0 && values[ccColumnIndex] != null){
				for (String emailAddress : values[ccColumnIndex].split(";")) {
					msg.addRecipient(Message.RecipientType.CC, new InternetAddress(emailAddress));
				}
			}

			if (bccColumnIndex >= 0 && values[bccColumnIndex] != null){
				for (String emailAddress : values[bccColumnIndex].split(";")) {
					msg.addRecipient(Message.RecipientType.BCC, new InternetAddress(emailAddress));
				}
			}
			
			msg.setSubject(subject);
			
			String importance = "normal";
			if (importanceColumnIndex >= 0 && values[importanceColumnIndex] != null){
				// The importance value is lowercased, and "normal" is used when the column is
				// unused or null.
				importance = values[importanceColumnIndex].toLowerCase();
			}
			msg.setHeader("Importance", importance);
			msg.setText(makeContent(values));
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building the message returns here, before any delivery attempt.
			return "SmtpConnector ERROR: " + e.getMessage();
		}

		Exception emailException = null;
		// resendAttempts 2 gives three tries and 0 gives one. A negative value gives none, so the
		// message at the end with no cause is returned.
		for (int i = 0; i < resendAttempts + 1; i++) {
			Transport transport = null;
			try {
				// A new transport is taken each attempt and is closed when the attempt ends.
				transport = session.getTransport();
				if (!transport.isConnected()) {
	                // The SMTP transport announces this machine's canonical host name in its
	                // greeting.
	                if (transport instanceof SMTPTransport) {
	                    ((SMTPTransport)transport).setLocalHost(InetAddress.getLocalHost().getCanonicalHostName());
	                }
					if (doAuthentication)
						transport.connect(smtpHost, smtpPort, smtpUsername, smtpPassword);
					else
						transport.connect(smtpHost, smtpPort, null, null);
				}
				// Delivery goes to all recipients on the message, and success returns at once; the
				// finally block still closes the transport.
				transport.sendMessage(msg, msg.getAllRecipients());
				return "SmtpConnector: Email " + subject + " sent to " + values[toColumnIndex];
			} catch (Exception e) {
				// Only the last failure is kept for the final error, and the next try starts
				// without delay.
				emailException = e;
				continue;
			} finally {
				if (transport != null) {
					try {
						// Close errors are ignored so they cannot replace the attempt's outcome.
						transport.close();
					} catch (Exception ce) {
					}
				}
			}
		}

		if (emailException != null)
			return "SmtpConnector ERROR: Could not send email "
					+ subject + " to " + values[toColumnIndex]
					+ " after " + (resendAttempts + 1) + " attempt(s): "
					+ emailException.getMessage();
		return "SmtpConnector ERROR: Could not send email "
				+ subject + " to " + values[toColumnIndex]
				+ " after " + (resendAttempts + 1) + " attempt(s): ";
	}

	/**
	 * Builds a header line followed by one CRLF line per selected column. For stream S with names
	 * shown and values IBM and 10 for columns sym and price, the body is
	 * "===S===\r\nsym=IBM\r\nprice=10\r\n". A null value is written as "null".
	 */
	private String makeContent(String[] values) {
		StringBuffer sb = new StringBuffer();
		sb.append("===" + streamName + "===\r\n");
		for (int idx : columnIndexes) {
			if (showColumnNames)
				sb.append(allColumnNames[idx]).append("=");
			sb.append(values[idx]).append("\r\n");
		}
		return String.valueOf(sb);
	}

}
