/*
 * Wraps one Jetty WebSocket connection as an event subscriber. onOpen stores the connection,
 * applies the size and idle limits and then tells the message handler. Each incoming text message
 * goes to the handler's onMessage, and onClose closes the connection and tells the handler.
 * inform, called for published events, forwards to sendMessage, which writes only while the
 * connection is open. Each instance takes its id from a counter shared by all instances, and
 * equals and hashCode use only that id.
 */
package com.sybase.esp.wsp.socket;

import com.sybase.esp.wsp.socket.message.handler.WebSocketMessageHandler;

import java.io.IOException;
import java.text.Collator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.WebSocket;

public class ESPWebSocket extends EventSubscriber implements WebSocket, WebSocket.OnTextMessage {
	private static Logger logger = Logger.getLogger("ESPWebSocket");
	
	private String socketId;
	private Connection connection;
	
	private WebSocketMessageHandler mHandler;
	private LinkedBlockingQueue<String> espInputEventQ;
	
	/**
	 * Shared by all sockets, so the first socket gets id "0", the next "1", and so on.
	 */
	private static final AtomicInteger WEBSOCKET_COUNTER = new AtomicInteger();
	
	private Integer maxTextMessageSize;
	private Integer maxIdleTimeSeconds;
	
	/**
	 * The two limits are only stored here and are applied in onOpen, where they are unboxed, so
	 * they must be non-null by then.
	 */
	public ESPWebSocket(WebSocketMessageHandler mHandler, LinkedBlockingQueue<String> espInputEventQ, Integer maxTextMessageSize, Integer maxIdleTimeSeconds) {
		socketId = String.valueOf(WEBSOCKET_COUNTER.getAndIncrement());
		this.mHandler = mHandler;
		this.espInputEventQ = espInputEventQ;
		this.maxTextMessageSize = maxTextMessageSize;
		this.maxIdleTimeSeconds = maxIdleTimeSeconds;
	}

	
	/**
	 * Sends a message to the connected WebSocket client.
	 * @param message String representation of the message being sent.
	 */
	public void sendMessage(String message) {
		try {
			if (isOpen()) {
				connection.sendMessage(message);
			}
		} catch (IOException e) {
			// IO failures are logged and swallowed, so the caller goes on with other subscribers.
			// Only the first 30 characters are logged, and a 12-character message is logged whole.
			logger.warn("IOError, skipping message: " + message.substring(0, Math.min(30, message.length())) + "...");
			logger.debug(e);
		} catch (NullPointerException e) {
			logger.warn("no connection, skipping message: " + message.substring(0, Math.min(30, message.length())) + "...");
			logger.debug(e);
		}
	}
	
	public void onOpen(Connection connection) {
		this.connection = connection;
		connection.setMaxTextMessageSize(maxTextMessageSize);
		connection.setMaxBinaryMessageSize(0);
		// The seconds are converted to the milliseconds that Jetty expects, so 300 s gives 300000.
		connection.setMaxIdleTime((int) TimeUnit.SECONDS.toMillis(maxIdleTimeSeconds));
		// Notify the message handler that the connection is open.
		try {
		  // An UnsupportedOperationException from the handler is only logged, so the connection
		  // stays open.
		  mHandler.onOpen(this);
		}
		catch(UnsupportedOperationException e) {
		  // The message handler may not support onOpen().
		  logger.warn(e.getMessage());
		}
	}
	
	public void onClose(int code, String reason) {
		// The finally block closes the connection and notifies the handler even if building the
		// log text throws.
		try {
			if (reason != null) {
				logger.debug("Closing WebSocket " + this.getId() + " [Code: " + code + "]. " + reason + ".");
			} else {
				logger.debug("Closing WebSocket " + this.getId() + " [Code: " + code + "]. ");
			}
			
		} catch (Exception e) {
			logger.trace(e.getMessage());
		} finally {
		    connection.close();
			// Notify the message handler that the connection is closed.
      mHandler.onClose(this);
		}
	}

	/**
	 * Called if the WebSocket client sent a message.
	 * @param message The text the client sent.
	 */
	@Override
	public void onMessage(String message){
		logger.error("error Peer socket " + this.getId() + " sent message: " + message);
		logger.fatal("fatal Peer socket " + this.getId() + " sent message: " + message);
		logger.debug("debug Peer socket " + this.getId() + " sent message: " + message);
		
    // The handler gets this socket too, so it can reply through sendMessage or subscribe it to
    // events.
    mHandler.onMessage(message, this);
	}

	public boolean isOpen() {
		// This is false before onOpen has stored a connection.
		return connection != null && connection.isOpen();
	}

	@Override
	public String getId() {
		return socketId;
	}

	public LinkedBlockingQueue<String> getESPInputEventQ() {
		return espInputEventQ;
	}
	
	
	@Override
	public void inform(String message) {
		sendMessage(message);
	}

	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((socketId == null) ? 0 : socketId.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals an ESPWebSocket.
		if (!getClass().equals(obj.getClass()))
			return false;
		ESPWebSocket other = (ESPWebSocket) obj;
		if (socketId == null) {
			if (other.socketId != null)
				return false;
		} else if (!Collator.getInstance().equals(socketId, other.socketId))
			return false;
		return true;
	}
	
	
	
}
