/*
 * Command-line tool that drains a queue. The arguments are the connection factory name, the JNDI
 * context factory, the JNDI URL and the queue name, resolved through JmsUtils. It consumes with an
 * auto-acknowledging session, prints the count and exits.
 */
package com.sybase.esp.connectors;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class JmsPurgeQueue {
	public static void main (String args[])
		throws Exception {
		String connectionFactory = args[0];
		String jndiContextFactory = args[1];
		String jndiURL = args[2];
		String queueName = args[3];
		
		ConnectionFactory cf = JmsUtils.getConnectionFactory(connectionFactory, jndiContextFactory, jndiURL);
		
		try {
			Connection connection = cf.createConnection();
			connection.start();
			
		    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			javax.jms.Queue destination = session.createQueue(queueName);
		    
		    MessageConsumer messageConsumer = session.createConsumer(destination);
		    
		    int count = 0;
		    
		    Thread.sleep(1000L);
		    
		    // A single 100 ms poll with nothing returned ends the purge, so later arrivals remain
		    // on the queue.
		    while (messageConsumer.receive(100L) != null) {
		         count++;
		    }
		    
		    System.out.println("Purged " + count + " messages from " + jndiURL);
		    System.exit(0);
		} catch(Exception x){
		   System.err.println("ERROR: " + x.getMessage());
		}
	}
}
