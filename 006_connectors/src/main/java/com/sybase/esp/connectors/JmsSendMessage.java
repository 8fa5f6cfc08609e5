/*
 * Reads lines from standard input and sends each as a text message through an ActiveMQ connection
 * factory until a line equals "bye". The broker and destination names are fixed in code, and main
 * uses the queue path.
 */
package com.sybase.esp.connectors;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class JmsSendMessage {
	public static void main (String args[]) {
		sendToQueue();
	}

	private static void sendToQueue() {
		String brokerUrl = "tcp://localhost:61616";
		String queueName = "fix.test.queue";
		
		// ActiveMQConnectionFactory implements both the queue and topic factory interfaces, so
		// each method assigns it to the interface it needs.
		QueueConnectionFactory cf = new ActiveMQConnectionFactory(brokerUrl);
		try {
		    // The connection is never started; sending does not need it.
		    Session session = cf.createConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		    Queue destination = session.createQueue(queueName);
		    MessageProducer messageProducer = session.createProducer(destination);
		
		    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		
		    while (true) {
		        String line = br.readLine();
		
		        // System.exit ends the process here; the loop has no other way out except an
		        // exception.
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

	/**
	 * Same read-and-send loop as sendToQueue, but aimed at a topic, so only subscribers existing
	 * when a message is sent receive it.
	 */
	private static void sendToTopic() {
		String brokerUrl = "tcp://localhost:61616";
		String topicName = "csv.test.topic";
		
		TopicConnectionFactory cf = new ActiveMQConnectionFactory(brokerUrl);
		try {
		    Session session = cf.createConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
		    Topic destination = session.createTopic(topicName);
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
