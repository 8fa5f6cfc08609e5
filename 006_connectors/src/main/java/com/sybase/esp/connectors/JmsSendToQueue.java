/*
 * Command-line sender that looks up a connection factory from its first three arguments through
 * JmsUtils and sends each standard-input line as a text message to the queue named by the fourth.
 */
package com.sybase.esp.connectors;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

public class JmsSendToQueue {
	
	public static void main (String args[])
		throws Exception {
		String connectionFactory = args[0];
		String jndiContextFactory = args[1];
		String jndiURL = args[2];
		String queueName = args[3];
		
		ConnectionFactory cf = JmsUtils.getConnectionFactory(connectionFactory, jndiContextFactory, jndiURL);

		sendToQueue(cf, queueName);
	}

	/**
	 * Each line goes out immediately in a non-transacted session. "bye" exits with status 0, and
	 * any exception is printed before exiting with status 1.
	 */
	private static void sendToQueue(ConnectionFactory cf, String queueName) {
		try {
		    Session session = cf.createConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		    Queue destination = session.createQueue(queueName);
		    MessageProducer messageProducer = session.createProducer(destination);
		
		    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		
		    while (true) {
		        String line = br.readLine();
		
		        if (line.equals("bye")) {
		            System.exit(0);
		        }
		
		        messageProducer.send(session.createTextMessage(line));
		    }
		} catch (Exception x) {
		    System.err.println(x);
		    System.exit(1);
		}
	}
}
