package com.sybase.esp.connectors;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * A class to send lines read from the console as text messages to a topic.
 * 
 */
public class JmsSendToTopic {

    /**
     * Arguments are positional: connection factory JNDI name, initial context factory class,
     * provider URL, topic name. Fewer than four throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        String cfClassName = args[0];
        String icFactory = args[1];
        String jndiName = args[2];
        String topicName = args[3];

        ConnectionFactory factory = JmsUtils.getConnectionFactory(cfClassName,
                icFactory, jndiName);

        sendToTopic(factory, topicName);
    }

    private static void sendToTopic(ConnectionFactory factory, String topicName) {
        try {

            // Create a Connection
            Connection connection = factory.createConnection();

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
                // readLine returns null at end of input, so a closed stdin throws here and exits
                // with status 1 rather than 0.
                if (s.equals("bye")) {
                    // Exits without closing the connection; only the exact line "bye" stops the
                    // loop.
                    System.exit(0);
                }
                // Create a message
                TextMessage message = session.createTextMessage(s);
                // Tell the producer to send the message
                producer.send(message);

            }
        } catch (Exception e) {
            // Any JMS or I/O failure prints the exception and ends the process with status 1.
            System.err.println(e);
            System.exit(1);
        }
    }

}
