package com.sybase.esp.wsp.socket.rest;

import java.io.File;
import java.io.IOException;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Servlet front end for the REST provider. init sets up a rolling log file under the working
 * directory and creates the Processor. POST bodies go through Processor.run and its text is
 * written back, while GET does nothing. The processor is static, so every instance uses the one
 * from the latest init. Failures are answered with HTTP 400 and the exception message.
 */
public class Provider extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static Processor processor;

    // log4j
    private static Logger l4jlogger = Logger.getLogger("WebSocketRestProvider");

    @Override
    public void init(ServletConfig config) throws ServletException
    {

        // initialize log4j
        initializeLogger();
        processor = new Processor();
        try
        {
            // A failure here is wrapped in ServletException, so the container does not put the
            // servlet into service.
            processor.init();
        }
        catch (Exception e)
        {
            l4jlogger.error(e.getMessage());
            e.printStackTrace();
            throw (new ServletException(e.getMessage()));
        }
    }

    private void initializeLogger()
    {
        // user.dir is the JVM's working directory, so a process started in /opt/app logs to
        // /opt/app/log4j.log.
        String currentPath = System.getProperty(Processor.USER_DIR);
        File logFile = new File(currentPath + File.separator + "log4j.log");
        try
        {
            // A failure to open the file is only logged, and init goes on without the file
            // appender.
            l4jlogger.addAppender(getAppender(logFile));
        }
        catch (IOException e)
        {
            l4jlogger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    private Appender getAppender(File logFile) throws IOException
    {
        // Each line shows an ISO8601 timestamp, the level padded to five characters, the caller
        // location and the message.
        PatternLayout patternLayout = new PatternLayout("%d{ISO8601} %5p [%l] - %m%n");
        RollingFileAppender rollingFileAppender =
            new RollingFileAppender(patternLayout, logFile.getCanonicalPath(), true);
        // Immediate flush with buffered IO off writes each event to disk at once; the buffer size
        // only matters when buffered IO is on.
        rollingFileAppender.setImmediateFlush(true);
        rollingFileAppender.setBufferedIO(false);
        rollingFileAppender.setBufferSize(1024);
        // The file rolls at 128KB and keeps at most two backups, log4j.log.1 and log4j.log.2, so
        // about 384KB on disk in all.
        rollingFileAppender.setMaxBackupIndex(2);
        rollingFileAppender.setMaxFileSize("128KB");
        return rollingFileAppender;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // nothing to do.
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String output;
        try
        {
            output = processor.run(request);
            // A null result leaves the response body empty.
            if (output != null)
                response.getWriter().write(output);
        }
        catch (LoginException e)
        {
            l4jlogger.error(e.getMessage());
            try
            {
                // Sleep one second before reporting the failed login
                Thread.sleep(1000);
                response.sendError(400, e.getMessage());
                e.printStackTrace();
            }
            catch (InterruptedException e2)
            {
                throw (new ServletException(e2.getMessage()));
            }
        }
        catch (Exception e)
        {
            l4jlogger.error(e.getMessage());
            // Every other failure is also answered with 400 and the exception message.
            response.sendError(400, e.getMessage());
            e.printStackTrace();
        }
    }
}
