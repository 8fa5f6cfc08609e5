package com.sybase.esp.connectors;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JmsUploadConsole {

	/**
	 * Only the queue path runs; sendToTopic is never called from main.
	 */
	public static void main(String[] args) {
		sendToQueue();
	}

	private static void sendToQueue() {
		// Broker URL and queue name are fixed here, so targeting another broker means editing and
		// rebuilding.
		String url = "tcp://localhost:61616";
		String queueName = "xml.queue";
		QueueConnectionFactory qcf = new ActiveMQConnectionFactory(url);
		try {
			// Create a Connection
			Connection connection = qcf.createConnection();

			// Create a Session
			Session session = connection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);

			// Get a reference to the queue
			Destination destination = session.createQueue(queueName);

			
			// Create a Producer
			MessageProducer producer = session.createProducer(destination);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					System.in));

			while (true) {
				String s = reader.readLine();
				 // At end of input s is null and equals throws, which the catch turns into exit
				 // status 1.
				 if (s.equals("bye")){
					 // Exits without closing the connection, session or producer.
					 System.exit(0);
				 }
				// Create a message
				TextMessage message = session.createTextMessage(s);
				// Tell the producer to send the message
				producer.send(message);

			}
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	
	/**
	 * Same loop as sendToQueue but publishes to a fixed topic on a different host.
	 */
	private static void sendToTopic() {
		String url = "tcp://jms-host.example:61616";
		String topicName = "topic.jmsconnector.test";
		TopicConnectionFactory tcf = new ActiveMQConnectionFactory(url);
		try {
			// Create a Connection
			Connection connection = tcf.createConnection();

			// Create a Session
			Session session = connection.createSession(false,
					Session.AUTO_ACKNOWLEDGE);

			// Get a reference to the topic

			Destination destination = session.createTopic(topicName);

			// Create a Producer
			MessageProducer producer = session.createProducer(destination);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					System.in));

			while (true) {
				String s = reader.readLine();
				 // Typing exactly "bye" ends the process with status 0; null input ends it with
				 // status 1.
				 if (s.equals("bye")){
					 System.exit(0);
				 }
				// Create a message
				TextMessage message = session.createTextMessage(s);
				// Tell the producer to send the message
				producer.send(message);

			}
		} catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}
	}

}
