package com.sybase.esp.connectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** C3: the FIX file servers (child JVMs, they call System.exit); a socket client in the test plays the adapter. */
public class FixToolsTest {

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i == 200)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void fixServersSendTheFileByteForByte() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write("8=FIX.4.4\u00019=12\u000135=0\u000158=caf\u00e9\u0001".getBytes(StandardCharsets.UTF_8));
        data.write(0xFF);
        File file = File.createTempFile("fix", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toByteArray());

        for (Class<?> tool : new Class<?>[] { FixServer.class, FixServerOut.class }) {
            int port = JmsToolsTest.freePort();
            Process p = JmsToolsTest.start(tool.getName(), "127.0.0.1", Integer.toString(port), file.getPath());
            try (Socket s = connect(port)) {
                assertArrayEquals(tool.getName(), data.toByteArray(), s.getInputStream().readAllBytes());
            }
            String out = JmsToolsTest.finish(p, null);
            assertTrue(out, out.startsWith("exit=0"));
            if (tool == FixServerOut.class)
                assertTrue(out, out.contains("FIX server sent " + data.size() + " bytes"));
        }
    }

    @Test
    public void fixServerInWritesWhatItReceives() throws Exception {
        File file = File.createTempFile("fixin", ".txt");
        file.deleteOnExit();
        byte[] data = "8=FIX.4.4\u00019=5\u000135=0\u0001".getBytes(StandardCharsets.US_ASCII);
        int port = JmsToolsTest.freePort();
        Process p = JmsToolsTest.start(FixServerIn.class.getName(), "127.0.0.1", Integer.toString(port), file.getPath());
        try (Socket s = connect(port)) {
            s.getOutputStream().write(data);
        }
        String out = JmsToolsTest.finish(p, null);
        assertTrue(out, out.startsWith("exit=0"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingArgumentsEndWithError() throws Exception {
        Process[] runs = { JmsToolsTest.start(FixServer.class.getName(), "127.0.0.1"),
                JmsToolsTest.start(FixServerOut.class.getName(), "127.0.0.1"),
                JmsToolsTest.start(FixServerIn.class.getName(), "127.0.0.1") };
        for (Process p : runs) {
            String out = JmsToolsTest.finish(p, null);
            assertTrue(out, out.startsWith("exit=1"));
        }
    }
}
