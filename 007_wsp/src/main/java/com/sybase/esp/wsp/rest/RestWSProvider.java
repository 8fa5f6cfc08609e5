/*
 * Servlet front end for the REST web service. GET, OPTIONS and HEAD requests whose URI contains
 * "espws/restservice" go to a new per-request processor, after the static REST_API_PREFIX on
 * IResource is rebuilt from the request's scheme, host and port. POST requests all go through one
 * shared RestWSProviderProcessor. That processor is built and initialised in init(), so plug-in
 * resources load before any request is served. Results are written as the response body. Failures
 * become HTTP 400 with the exception message, and login failures are held back for one second
 * first.
 */
package com.sybase.esp.wsp.rest;

import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.socket.rest.WebSocketRestAPIGetProcessor;
import com.sybase.esp.wsp.socket.rest.WebSocketRestAPIHeadProcessor;
import com.sybase.esp.wsp.socket.rest.WebSocketRestAPIOptionsProcessor;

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

public class RestWSProvider extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every instance of this servlet shares the processor, and each init() call
	 * replaces it.
	 */
	private static RestWSProviderProcessor restWSProviderProcessor;

	private static Logger l4jlogger = Logger.getLogger("restWSProvider");

	/**
	 * Matched with contains(), so the segment may appear anywhere in the request URI.
	 */
	private static final String REST_API = "espws/restservice";

	/**
	 * The logger is set up first so that a failure in processor initialisation reaches the log
	 * file. The failure is then rethrown as a ServletException carrying only the message text.
	 */
	public void init(ServletConfig config) throws ServletException {
		initializeLogger();
		restWSProviderProcessor = new RestWSProviderProcessor();
		try {
			restWSProviderProcessor.init();
		} catch (Exception e) {
			l4jlogger.error(e.getMessage());
			e.printStackTrace();
			throw new ServletException(e.getMessage());
		}
	}

	/**
	 * Writes log4j.log in the process working directory. If the appender cannot be created, the
	 * error is logged and initialisation goes on.
	 */
	private void initializeLogger() {
		String userDir = System.getProperty("user.dir");

		File logFile = new File(userDir + File.separator + "log4j.log");
		try {
			l4jlogger.addAppender(getAppender(logFile));
		} catch (IOException e) {
			l4jlogger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	private void getRestAPIPrefix(HttpServletRequest request) {
		String scheme = request.getScheme();
		String serverName = request.getServerName();
		int serverPort = request.getServerPort();
		IResource.REST_API_PREFIX = scheme + "://" + serverName + ":" + serverPort + "/" + REST_API + "/";
	}

	private Appender getAppender(File file) throws IOException {
		// Each line holds an ISO8601 timestamp, the level padded to five characters, the caller
		// location and the message.
		PatternLayout layout = new PatternLayout("%d{ISO8601} %5p [%l] - %m%n");

		// The third argument opens the file in append mode, so earlier log content survives a
		// restart.
		RollingFileAppender logAppender = new RollingFileAppender(layout, file.getCanonicalPath(), true);

		logAppender.setImmediateFlush(true);
		logAppender.setBufferedIO(false);
		logAppender.setBufferSize(1024);
		// Rolling at 128KB and keeping two backups bounds the log at three files.
		logAppender.setMaxBackupIndex(2);
		logAppender.setMaxFileSize("128KB");
		return logAppender;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String resultXML = null;
		String resourceUri = request.getRequestURI();
		RestRequestProcessor restGetRequestProcessor = null;
		if (resourceUri.contains(REST_API)) {
			restGetRequestProcessor = new WebSocketRestAPIGetProcessor();
			// The prefix is set before process() runs so that the processor's output can be built
			// from the current host and port.
			getRestAPIPrefix(request);
		}
		try {
			resultXML  = restGetRequestProcessor.process(request);
			if (resultXML != null) {
				response.getWriter().write(resultXML);
			}
		}
		catch(Exception e) {
			l4jlogger.error(e.getMessage());
			response.sendError(400, e.getMessage());
			e.printStackTrace();
		}
	}

	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String resultXML = null;
		String resourceUri = request.getRequestURI();
		RestRequestProcessor restOptionsProcessor = null;
		if (resourceUri.contains(REST_API)) {
			restOptionsProcessor = new WebSocketRestAPIOptionsProcessor();
			getRestAPIPrefix(request);
		}
		try {
			resultXML  = restOptionsProcessor.process(request);
			if (resultXML != null) {
				response.getWriter().write(resultXML);
			}
		}
		catch(Exception e) {
			l4jlogger.error(e.getMessage());
			response.sendError(400, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other methods, a POST is not filtered by URI. The processor chooses the resource
	 * from the URI segments itself.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String resultXML = null;
		try {
			resultXML = restWSProviderProcessor.run(request);
			if (resultXML != null) {
				response.getWriter().write(resultXML);
			}
		} catch (LoginException e) {
			l4jlogger.error(e.getMessage());
			
			// delay the error response on login failure
			try {
				// The one-second pause comes before the 400 response is sent, which slows repeated
				// login attempts on the same request thread.
				Thread.sleep(1000);
				response.sendError(400, e.getMessage());
				e.printStackTrace();
			} catch (InterruptedException e1) {
				throw new ServletException(e1.getMessage());
			}
		} catch (Exception e) {
			l4jlogger.error(e.getMessage());
			response.sendError(400, e.getMessage());
			e.printStackTrace();
		}
	}

	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String resultXML = null;
		String resourceUri = request.getRequestURI();
		RestRequestProcessor headProcessor = null;
		if (resourceUri.contains(REST_API)) {
			headProcessor = new WebSocketRestAPIHeadProcessor();
			getRestAPIPrefix(request);
		}
		try {
			resultXML = headProcessor.process(request);
			if (resultXML != null) {
				// HEAD output is wrapped in a schema element before it is written.
				response.getWriter().write("<schema>" + resultXML + "</schema>");
			}
		}
		catch(Exception e) {
			l4jlogger.error(e.getMessage());
			response.sendError(400, e.getMessage());

			e.printStackTrace();
		}
	}

}
