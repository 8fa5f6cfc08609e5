/*
 * Runs PurgeMail and GetPurgeMail as child JVMs through JmsToolsTest.start and finish, and drives
 * MailManager in this JVM, all against a GreenMail server listening for IMAP and IMAPS on free
 * local ports. Before each test the mailboxes are emptied and four messages go to user u, with
 * subjects "alarm 1", "alarm 2", "other" and none; each test then checks which of them remain
 * through subjectsLeft. MailManager finds the IMAPS port and SSL settings in this JVM's system
 * properties, while the child tools get the plain IMAP port as a -D option.
 */
package com.sybase.esp.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeBodyPart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** C2: PurgeMail and GetPurgeMail (child JVMs, they call System.exit) and MailManager over IMAPS, against GreenMail. */
public class MailToolsTest {

    static GreenMail greenMail;
    static GreenMailUser user;
    static int imapPort;

    @BeforeClass
    public static void startGreenMail() throws Exception {
        imapPort = JmsToolsTest.freePort();
        int imapsPort = JmsToolsTest.freePort();
        greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(imapsPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS) });
        greenMail.start();
        // The login "u" and password "p" set here are the ones every tool and MailManager call
        // passes.
        user = greenMail.setUser("u@localhost", "u", "p");
        // MailManager reads the port and SSL settings from the system properties.
        System.setProperty("mail.imaps.port", Integer.toString(imapsPort));
        // Trusting every host lets the SSL client accept GreenMail's certificate without a
        // truststore.
        System.setProperty("mail.imaps.ssl.trust", "*");
        System.setProperty("mail.imaps.ssl.protocols", "TLSv1.2");
    }

    @AfterClass
    public static void stopGreenMail() throws Exception {
        greenMail.stop();
    }

    @Before
    public void deliver() throws Exception {
        // Emptying first means each test starts with exactly the four messages, whatever an
        // earlier test removed.
        greenMail.purgeEmailFromAllMailboxes();
        Session session = Session.getInstance(new Properties());
        // The null entry gives a message with no Subject header and the body "null body", since
        // string concatenation turns null into "null".
        for (String subject : new String[] { "alarm 1", "alarm 2", "other", null }) {
            MimeMessage m = new MimeMessage(session);
            m.setFrom(new javax.mail.internet.InternetAddress("esp@localhost"));
            m.setRecipients(MimeMessage.RecipientType.TO, "u@localhost");
            m.setSubject(subject);
            m.setText(subject + " body");
            // saveChanges fills in the MIME headers before the message is handed to GreenMail.
            m.saveChanges();
            user.deliver(m);
        }
    }

    private static List<String> subjectsLeft() throws Exception {
        List<String> left = new ArrayList<String>();
        // Messages come back in delivery order, which the list comparisons in the tests depend on.
        for (MimeMessage m : greenMail.getReceivedMessages())
            left.add(m.getSubject());
        return left;
    }

    @Test
    public void purgeMailExpungesMatchesAndCountsThem() throws Exception {
        // The -D option comes before the class name, so the child JVM takes it as a system
        // property; the pattern "alarm.*" matches two of the four subjects.
        String out = JmsToolsTest.finish(JmsToolsTest.start("-Dmail.imap.port=" + imapPort,
                PurgeMail.class.getName(), "127.0.0.1", "u", "p", "alarm.*"), null);
        assertTrue(out, out.startsWith("exit=0") && out.contains("Purged 2 messages from 127.0.0.1"));
        // The message without a subject is left in place along with "other".
        assertEquals(Arrays.asList("other", null), subjectsLeft());
    }

    @Test
    public void getPurgeMailPrintsAndRemovesMatches() throws Exception {
        String out = JmsToolsTest.finish(JmsToolsTest.start("-Dmail.imap.port=" + imapPort,
                GetPurgeMail.class.getName(), "127.0.0.1", "u", "p", "oth.*"), null);
        // The printed body of the one match appears, and no text from the alarm messages shows up
        // in the output.
        assertTrue(out, out.startsWith("exit=0") && out.contains("other body") && !out.contains("alarm"));
        assertEquals(Arrays.asList("alarm 1", "alarm 2", null), subjectsLeft());
    }

    @Test
    public void useSslConnectsOverImaps() throws Exception {
        MailManager mm = new MailManager("");
        // The last argument true makes MailManager connect over IMAPS on the port set in
        // mail.imaps.port.
        mm.connect("127.0.0.1", "u", "p", true);
        assertEquals(1, mm.purgeMessages());
        mm.disconnect();
        // Four messages were delivered and one was purged, so three remain.
        assertEquals(3, greenMail.getReceivedMessages().length);
    }

    @Test
    public void missingArgumentsEndWithError() throws Exception {
        Process purge = JmsToolsTest.start(PurgeMail.class.getName(), "127.0.0.1");
        Process getPurge = JmsToolsTest.start(GetPurgeMail.class.getName(), "127.0.0.1");
        for (Process p : new Process[] { purge, getPurge }) {
            String out = JmsToolsTest.finish(p, null);
            // Both tools read their arguments by index, and with too few of them the child's
            // output names the array index exception and the exit code is 1.
            assertTrue(out, out.startsWith("exit=1") && out.contains("ArrayIndexOutOfBounds"));
        }
    }

    @Test
    public void getMessagesReturnsTextOfMultipartMail() throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new javax.mail.internet.InternetAddress("esp@localhost"));
        m.setRecipients(MimeMessage.RecipientType.TO, "u@localhost");
        m.setSubject("multipart");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("plain body");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<b>html body</b>", "text/html");
        // A multipart/alternative body holds the same text twice, once as text/plain and once as
        // text/html.
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text);
        alternative.addBodyPart(html);
        m.setContent(alternative);
        m.saveChanges();
        user.deliver(m);

        MailManager mm = new MailManager("multipart");
        mm.connect("127.0.0.1", "u", "p", true);
        // Only this message's subject matches "multipart", and the list holds just its plain-text
        // part, not the HTML one.
        assertEquals(Arrays.asList("plain body"), mm.getMessages(false));
        mm.disconnect();
    }
}
