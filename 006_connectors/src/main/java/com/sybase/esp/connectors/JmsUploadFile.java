/*
 * Reads a text file line by line and sends each non-blank line as a JMS text message to a queue,
 * then logs how many were sent. The connection factory comes from JNDI through JmsUtils. The
 * process ends with status 0 after a full upload and with status 1 on any failure.
 */
package com.sybase.esp.connectors;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to upload lines from a text file as messages to a queue.
 * 
 */
public class JmsUploadFile {

    private static Log logger = LogFactory.getLog("com.sybase.esp");

    public static void main(String[] args) throws Exception {
        try {
            // args[0] reaches JmsUtils as the JNDI lookup name and args[2] as the provider URL.
            // With fewer than five arguments the array access throws, the catch below logs it, and
            // the process exits with 1.
            String cfClassName = args[0];
            String icFactory = args[1];
            String jndiName = args[2];
            String queueName = args[3];
            String fileName = args[4];
            ConnectionFactory factory = JmsUtils.getConnectionFactory(
                    cfClassName, icFactory, jndiName);

            // Create a Connection
            Connection connection = factory.createConnection();

            // Create a Session
            Session session = connection.createSession(false,
                    Session.AUTO_ACKNOWLEDGE);

            // Get a reference to the queue
            Destination destination = session.createQueue(queueName);

            // Create a Producer
            MessageProducer producer = session.createProducer(destination);

            BufferedReader reader = new BufferedReader(new FileReader(fileName));
            int count = 0;
            try {
                String s = null;
                while ((s = reader.readLine()) != null) {
                    // Whitespace-only lines are neither sent nor counted; a file with lines "a",
                    // "", "  ", "b" sends two messages and logs 2. A line that is sent keeps its
                    // spaces, untrimmed.
                    if (s.trim().length() == 0)
                        continue;

                    // Create a message
                    TextMessage message = session.createTextMessage(s);
                    // Tell the producer to send the message
                    producer.send(message);
                    count++;
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            logger.info("Uploaded " + count + " text messages");

        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace, before exiting with
            // status 1.
            logger.fatal(e.getMessage());
            System.exit(1);
        }
        // This line is reached only when no exception occurred, because the catch already exits.
        System.exit(0);
    }

}
