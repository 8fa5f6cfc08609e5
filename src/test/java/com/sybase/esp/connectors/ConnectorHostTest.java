/*
 * Runs ConnectorHostExample against an in-process JMS broker and an in-memory SMTP server, then
 * checks the host's printed output and the mail that arrived. The broker and mail server start
 * first. Standard output is captured around main and restored before any assertion, so failures
 * still report normally. A second test checks that bad converter classes and a missing alert
 * column are refused.
 */
package com.sybase.esp.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.mail.internet.MimeMessage;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** C4: JmsConnector and SmtpConnector driven by ConnectorHostExample, which plays the engine's native adapters. */
public class ConnectorHostTest {

    @Test
    public void hostSendsAndReceivesThroughTheConnectors() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 lets the system pick a free port; the real address is read back from the
        // connector below.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        GreenMail greenMail = new GreenMail(new ServerSetup(JmsToolsTest.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        // Stdout is restored and the broker stopped even if main throws.
        try {
            // Object messages carry the connector's own classes, so the client trusts their packages.
            String url = broker.getTransportConnectors().get(0).getPublishableConnectString() + "?jms.trustAllPackages=true";
            ConnectorHostExample.main(new String[] { url, "127.0.0.1",
                    Integer.toString(greenMail.getSmtp().getPort()), "ops@localhost" });
        } finally {
            System.setOut(stdout);
            broker.stop();
        }
        try {
            String out = captured.toString();
            // Each text, object array and custom message must come back through the JMS connector
            // with its values.
            assertTrue(out, out.contains("browsed text: [1,Ann,86400]"));
            assertTrue(out, out.contains("received text: 1,Ann,86400"));
            assertTrue(out, out.contains("received object array: [Stream1, i, 2, Bob, 86400]"));
            assertTrue(out, out.contains("received custom: [Renamed, i, 3, Cid, 86400]"));
            assertTrue(out, out.contains("SmtpConnector: Email Alert sent to ops@localhost"));
            MimeMessage[] mails = greenMail.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("Alert", mails[0].getSubject());
            // The SMTP connector writes the stream name as a header and one line per column; the
            // line ends are CRLF.
            assertEquals("===Alerts===\r\nto=ops@localhost\r\nsubject=Alert\r\ntext=hello", GreenMailUtil.getBody(mails[0]).trim());
        } finally {
            // The mail server is stopped whatever the assertions do.
            greenMail.stop();
        }
    }

    @Test
    public void badConverterOrColumnIsRefused() {
        JmsConnector c = new JmsConnector("ConnectionFactory", JmsConnector.QUEUE_TYPE, "q", false, new int[0],
                new String[0], new String[0], null, null, null, null);
        // java.lang.String is not a converter, so the setup returns false.
        assertFalse(c.initOutConverter("java.lang.String", null));
        assertFalse(c.initInConverter("no.such.Converter", null));
        assertFalse(c.initInConverter(TestExternalToESPConverter.class.getName(), null));

        // The stream "Alerts" has only the columns "to" and "subject", while "title" is passed as
        // a column name; init returns the error text instead of throwing.
        String error = new SmtpConnector().init("127.0.0.1", "esp@localhost", 0, true, "to", "", "", "title", "", "",
                "Alerts", new String[] { "to", "subject" }, 25, false, false, "", "");
        assertEquals("SmtpConnector ERROR: Stream Alerts has no column title", error);
    }
}
