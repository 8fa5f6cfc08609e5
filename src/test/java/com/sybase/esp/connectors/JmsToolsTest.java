/*
 * Runs the JMS command-line tools as child JVMs against an in-process ActiveMQ broker and checks
 * their exit codes and the messages they leave behind. startBroker brings up one broker on the
 * fixed URL for the whole class and opens a shared auto-acknowledge session, which the tests use
 * to consume what each tool sent; stopBroker closes that connection before stopping the broker.
 * start and finish are also used by the FIX and mail tests: start launches a class's main with the
 * current classpath, and finish feeds stdin, collects the merged output and puts the exit code in
 * front of it. freePort gives those tests a port to listen on.
 */
package com.sybase.esp.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** C1: the JMS tools, each run as a user would (child JVM, they call System.exit) against an ActiveMQ 5 broker. */
public class JmsToolsTest {

    // JmsSendMessage and JmsUploadConsole name tcp://localhost:61616, so the broker listens there.
    static final String URL = "tcp://127.0.0.1:61616";
    /**
     * Initial context factory class that the parameterised tools receive as their JNDI factory
     * argument, next to the connection factory name and the URL.
     */
    static final String IC = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
    static BrokerService broker;
    static Connection connection;
    static Session session;

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        // With persistence off, queued messages are held in memory only and are lost when the
        // broker stops.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(URL);
        broker.start();
        // Waiting here means the shared connection below is only attempted once the transport
        // connector is listening.
        broker.waitUntilStarted();
        connection = new ActiveMQConnectionFactory(URL).createConnection();
        // A JMS connection delivers nothing to its consumers until it is started, so without this
        // every receive in drain would time out and return null.
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // The client connection is closed first, while the broker it talks to is still up.
        connection.close();
        broker.stop();
        broker.waitUntilStopped();
    }

    /** Starts a main in a child JVM with the test classpath; cmd is JVM options, then class and arguments. */
    static Process start(String... cmd) throws IOException {
        // The child uses the java binary of the running JRE and the test's own classpath, so it
        // sees the tool classes and every test dependency, such as the ActiveMQ client.
        List<String> c = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        c.addAll(Arrays.asList(cmd));
        // Merging stderr into stdout lets finish read a single stream, so a child that writes a
        // lot to stderr cannot fill an unread pipe and stall.
        return new ProcessBuilder(c).redirectErrorStream(true).start();
    }

    /** Feeds stdin, waits for the child and returns "exit=N" followed by its output. */
    static String finish(Process p, String stdin) throws Exception {
        // stdin is closed in every case, even when there is nothing to write, so a tool reading
        // lines sees end of input instead of waiting.
        try (OutputStream o = p.getOutputStream()) {
            if (stdin != null)
                o.write(stdin.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the child may already have exited
        }
        // Output is read to end of stream before waitFor; reading afterwards could leave the child
        // blocked on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the child is still running after 60 seconds the test fails here, before exitValue,
        // which would throw for a live process.
        assertTrue("child did not end", p.waitFor(60, TimeUnit.SECONDS));
        // Tests check the result with startsWith, for example "exit=0" for success and "exit=1"
        // for missing arguments.
        return "exit=" + p.exitValue() + "\n" + out;
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port; the socket is closed when the method returns so
        // the child can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static List<String> drain(MessageConsumer consumer) throws Exception {
        List<String> texts = new ArrayList<String>();
        TextMessage m;
        // Each receive waits up to 500 ms, so drain stops at the first half-second gap; the cast
        // assumes the tools send only text messages.
        while ((m = (TextMessage) consumer.receive(500)) != null)
            texts.add(m.getText());
        // Closing the consumer stops it from taking messages meant for a later consumer on the
        // same destination.
        consumer.close();
        return texts;
    }

    @Test
    public void sendToQueueAndTopicUntilBye() throws Exception {
        // The topic subscriber is made before the tool runs because a non-durable subscriber only
        // gets messages published while it exists.
        MessageConsumer topic = session.createConsumer(session.createTopic("t.topic"));
        // With stdin "a", "b", "bye", "c", the lines before "bye" are sent and "c" is never read,
        // so the queue holds exactly a and b.
        String out = finish(start(JmsSendToQueue.class.getName(), "ConnectionFactory", IC, URL, "t.queue"), "a\nb\nbye\nc\n");
        assertTrue(out, out.startsWith("exit=0"));
        assertEquals(Arrays.asList("a", "b"), drain(session.createConsumer(session.createQueue("t.queue"))));

        out = finish(start(JmsSendToTopic.class.getName(), "ConnectionFactory", IC, URL, "t.topic"), "x\nbye\n");
        assertTrue(out, out.startsWith("exit=0"));
        assertEquals(Arrays.asList("x"), drain(topic));
    }

    @Test
    public void uploadFileThenPurgeQueue() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "line 1\n\n   \n line 2\n".getBytes(StandardCharsets.UTF_8));
        String out = finish(start(JmsUploadFile.class.getName(), "ConnectionFactory", IC, URL, "u.queue", file.getPath()), null);
        assertTrue(out, out.startsWith("exit=0"));

        out = finish(start(JmsPurgeQueue.class.getName(), "ConnectionFactory", IC, URL, "u.queue"), null);
        assertTrue(out, out.startsWith("exit=0") && out.contains("Purged 2 messages from " + URL));
        MessageConsumer consumer = session.createConsumer(session.createQueue("u.queue"));
        // A null after 300 ms confirms the purge left the queue empty.
        assertNull(consumer.receive(300));
        consumer.close();
    }

    @Test
    public void fixedUrlToolsSendToTheirQueues() throws Exception {
        // These two tools take no arguments and use their built-in URL and queue, fix.test.queue
        // and xml.queue.
        String out = finish(start(JmsSendMessage.class.getName()), "8=FIX.4.4\nbye\n");
        assertTrue(out, out.startsWith("exit=0"));
        assertEquals(Arrays.asList("8=FIX.4.4"), drain(session.createConsumer(session.createQueue("fix.test.queue"))));

        out = finish(start(JmsUploadConsole.class.getName()), "<row/>\nbye\n");
        assertTrue(out, out.startsWith("exit=0"));
        assertEquals(Arrays.asList("<row/>"), drain(session.createConsumer(session.createQueue("xml.queue"))));
    }

    @Test
    public void missingArgumentsEndWithError() throws Exception {
        List<Process> runs = new ArrayList<Process>();
        // Each tool gets only the connection factory name, fewer arguments than it needs, and must
        // end with exit code 1.
        for (Class<?> tool : new Class<?>[] { JmsSendToQueue.class, JmsSendToTopic.class, JmsUploadFile.class, JmsPurgeQueue.class })
            runs.add(start(tool.getName(), "ConnectionFactory"));
        for (Process p : runs) {
            String out = finish(p, null);
            assertTrue(out, out.startsWith("exit=1"));
        }
    }
}
