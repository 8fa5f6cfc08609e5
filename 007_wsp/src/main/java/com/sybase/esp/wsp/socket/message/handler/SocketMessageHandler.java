/*
 * Routes JSON messages arriving from web sockets and from the event source. onMessage reads only
 * the messageType field, maps it to Constants.MessageType, then has Gson deserialize the whole
 * text into the matching message class before calling onPublish, onSubscribe, onUnsubscribe or
 * onHello. Sockets are listed with EventService under a URI and a UriFilter for that URI. For
 * stateful streams, one WindowEventSubscriber per event URI is started and kept in
 * windowEventSubscribers, and later sockets asking for the same URI share it. onEvent publishes
 * inbound events through EventService, and onClose drops a socket from it. One shared instance
 * comes from getInstance, and the class's static initializer starts the SDK first.
 */
package com.sybase.esp.wsp.socket.message.handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.wsp.socket.ESPWebSocket;
import com.sybase.esp.wsp.socket.EventService;
import com.sybase.esp.wsp.socket.PublisherPool;
import com.sybase.esp.wsp.socket.WindowEventSubscriber;
import com.sybase.esp.wsp.socket.message.EventMessage;
import com.sybase.esp.wsp.socket.message.HelloMessage;
import com.sybase.esp.wsp.socket.message.PublishMessage;
import com.sybase.esp.wsp.socket.message.SubscribeMessage;
import com.sybase.esp.wsp.socket.message.UnsubscribeMessage;
import com.sybase.esp.wsp.socket.message.formatter.Constants;
import com.sybase.esp.wsp.socket.message.formatter.MetadataService;
import com.sybase.esp.wsp.socket.message.formatter.UriFilter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.WebSocket;

public class SocketMessageHandler extends AbtMessageHandler implements MessageHandler
{
    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static SocketMessageHandler INSTANCE = null;

    /**
     * Being static with the same name, this hides the inherited logger field, so logger in this
     * class always writes to "SocketMessageHandler".
     */
    private static Logger logger = Logger.getLogger("SocketMessageHandler");
    private Gson gson;
    private JsonParser parser;
    /**
     * Keyed by WindowEventSubscriber.getEventUri, with at most one entry per key; a
     * ConcurrentHashMap lets subscribe and unsubscribe calls touch it without extra locking.
     */
    private Map<String, WindowEventSubscriber> windowEventSubscribers;
    private static PublisherPool publisherPool = PublisherPool.getInstance();
    /**
     * Runs once when the class loads, before any instance exists; an IOException from start is
     * only printed, so the class still loads.
     */
    static
    {
        try
        {
            SDK.getInstance().start();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private SocketMessageHandler()
    {
        this.windowEventSubscribers = new ConcurrentHashMap< String, WindowEventSubscriber >();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.parser = new JsonParser();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SocketMessageHandler getInstance()
    {
        if (null == INSTANCE)
            INSTANCE = new SocketMessageHandler();

        return (INSTANCE);
    }

    /**
     * Builds a HelloMessage carrying the socket's id; unlike onOpen it returns the message instead
     * of sending it.
     */
    @Override
    public synchronized HelloMessage onWelcome(ESPWebSocket wsp)
    {
        HelloMessage helloMsg = new HelloMessage();
        helloMsg.socketId = wsp.getId();
        return helloMsg;
    }

    /**
     * Has three outcomes, chosen by URI metadata: a URI with no stream metadata gets an error text
     * back, a non-stateful stream only lists the socket with EventService under the raw espUri,
     * and a stateful stream goes through a WindowEventSubscriber keyed by its event URI.
     * Exceptions from the WindowEventSubscriber constructor are not caught here, so they reach
     * onMessage's general handler, which sends their message to the socket.
     */
    @Override
    public void onSubscribe(SubscribeMessage subMessage, ESPWebSocket socket) throws Exception
    {
        WindowEventSubscriber subscriber = null;
        if(MetadataService.hasStreamMetadata(subMessage.espUri))
        {
            if(MetadataService.isStateful(subMessage.espUri))
            {
                // Built before the map check because its getEventUri supplies the key; it is only
                // initialised and started when no subscriber exists yet for that key.
                subscriber = new WindowEventSubscriber(subMessage, socket);  //pre init
                if (!this.windowEventSubscribers.containsKey( subscriber.getEventUri() ))
                {
                    try
                    {
                        // The socket is listed with EventService before init and start, so it is
                        // already registered when the subscriber starts running.
                        EventService.getInstance().subscribe(subscriber.getEventUri(), new UriFilter( subscriber.getEventUri() ), socket);
                        subscriber.init();
                        subscriber.start();
        
                        // Stored only after a successful start, so a failed attempt leaves no
                        // entry and the next request for the URI tries again from the start.
                        this.windowEventSubscribers.put( subscriber.getEventUri(), subscriber );
                    }
                    catch (LoginException e)
                    {
                        // Each failure path undoes this socket's EventService registration and
                        // sends the window URI and socket id back; the three handlers differ only
                        // in the exception type they catch.
                        logger.error(e.getMessage());
                        EventService.getInstance().unsubscribe(subscriber.getEventUri(), new UriFilter( subscriber.getEventUri() ), socket);
                        socket.sendMessage(MessageFormat.format("Could not establish subscription to window {0} for sessionID {1}",
                                subMessage.espUri,
                                socket.getId()));
                    }
                    catch (IOException e)
                    {
                        logger.error(e.getMessage());
                        EventService.getInstance().unsubscribe(subscriber.getEventUri(), new UriFilter( subscriber.getEventUri() ), socket);
                        socket.sendMessage(MessageFormat.format("Could not establish subscription to window {0} for sessionID {1}",
                                subMessage.espUri,
                                socket.getId()));
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage());
                        EventService.getInstance().unsubscribe(subscriber.getEventUri(), new UriFilter( subscriber.getEventUri() ), socket);
                        socket.sendMessage(MessageFormat.format("Could not establish subscription to window {0} for sessionID {1}",
                                subMessage.espUri,
                                socket.getId()));
                    }
                }
                else
                {
                    // A second socket asking for an existing window is registered with EventService
                    // and shares the window's running subscriber.
                    EventService.getInstance().subscribe(subscriber.getEventUri(), new UriFilter( subscriber.getEventUri() ), socket);
                }
            }
            else
            {
                // Non-stateful streams keep no subscriber of their own; the socket is only listed
                // under the raw espUri.
                EventService.getInstance().subscribe(subMessage.espUri, new UriFilter( subMessage.espUri ), socket);
            }
        }
        else
        {
            socket.sendMessage(MessageFormat.format("onSubscribe::The topicUri {0} is not configured for Subscribing.", subMessage.espUri)); 
        }
    }

    @Override
    public void onUnsubscribe(UnsubscribeMessage unsubMessage, ESPWebSocket socket)
    {
        // URIs with no stream metadata are ignored here without any reply to the socket.
        if(MetadataService.hasStreamMetadata(unsubMessage.espUri))
        {
            WindowEventSubscriber subscriber = null;
            if(MetadataService.isStateful(unsubMessage.espUri))
            {
                String subscriberName = null;    
                try
                {
                    // A subscriber is built here only to compute the same event URI key that
                    // onSubscribe used.
                    subscriber = new WindowEventSubscriber(unsubMessage.espUri, socket);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // If the constructor above threw, the raw espUri names the subscriber.
                subscriberName = (subscriber == null) ? unsubMessage.espUri : subscriber.getEventUri();
                // remove returns null for a missing key, so a repeated unsubscribe skips the stop.
                // The shared subscriber is stopped on the first unsubscribe for its key, even if
                // other sockets were listed for that URI.
                WindowEventSubscriber theSubscriber = this.windowEventSubscribers.remove(subscriberName);
                if (null != theSubscriber)
                {
                    try
                    {
                        theSubscriber.stop();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // With subscriber null, the step below falls back to the raw espUri, as the
                // non-stateful branch of onSubscribe did.
                subscriber = null;
            }
            
            // Deregisters this socket with the same key and filter that onSubscribe registered it
            // with.
            EventService.getInstance().unsubscribe((subscriber == null) ? unsubMessage.espUri : subscriber.getEventUri(), 
                    new UriFilter( (subscriber == null) ? unsubMessage.espUri : subscriber.getEventUri() ), socket);
        }
    }


    /**
     * A null message is ignored. A URI with stream metadata goes to the shared publisher pool, and
     * any other URI gets a text reply. Exceptions are logged and rethrown, so onMessage's general
     * handler sends their text to the socket.
     */
    public void onPublish(PublishMessage pubMessage, ESPWebSocket socket) throws Exception
    {
        if(null != pubMessage)
        {
            try
            {
                if(MetadataService.hasStreamMetadata(pubMessage.espUri))
                {
                    publisherPool.publish(pubMessage);
                }
                else
                {
                    socket.sendMessage("\'" + pubMessage.espUri + "\' " + "is not configured for publish.");
                }
            }
            catch(Exception e)
            {
                logger.error(e);
                throw(e);
            }
        }
    }

    /**
     * Handle incoming messages directly from the web. 
     * @param msg Incoming message from the web
     * @param wsp
     */
    @Override
    public void onMessage(String msg, WebSocket wsp)
    {
        // The cast sits outside the try, so an argument that is not an ESPWebSocket throws
        // ClassCastException to the caller, and no reply is sent.
        ESPWebSocket socket = (ESPWebSocket) wsp;
        // Starts empty so the IllegalArgumentException handler always has a value to print.
        String messageType = "";
        try
        {
            // A null message produces no reply at all.
            if (null != msg)
            {

                // Parses only to read messageType; each branch deserializes the full text again.
                // getAsJsonObject throws IllegalStateException when the JSON is valid but not an
                // object, for example "[1,2]", and that is reported as not valid JSON.
                JsonElement element = this.parser.parse(msg).getAsJsonObject().get("messageType");
                if(null == element)
                    throw new Exception(MessageFormat.format("Message did not contain element: {0}. Cannot process messages without a valid messageType. Valid message types are: {1}", "messageType" , Arrays.toString( Constants.MessageType.values() )));

                messageType = element.getAsString();
                // valueOf is case-sensitive and throws IllegalArgumentException for unknown names;
                // "subscribe" in lower case is answered with "Invalid MessageType received:
                // subscribe".
                Constants.MessageType mt = Constants.MessageType.valueOf(messageType);

                switch (mt)
                {
                case PUBLISH:
                    this.onPublish(this.gson.fromJson(msg, PublishMessage.class), socket);
                    break;

                case SUBSCRIBE:
                    this.onSubscribe(this.gson.fromJson(msg, SubscribeMessage.class), socket);
                    break;

                case UNSUBSCRIBE:
                    this.onUnsubscribe(this.gson.fromJson(msg, UnsubscribeMessage.class), socket);
                    break;

                case HELLO:
                    this.onHello(this.gson.fromJson(msg, HelloMessage.class), socket);
                    break;

                // Enum values that are valid but not handled from the web, such as EVENT, get an
                // error reply that includes the original text.
                default:
                    socket.sendMessage(MessageFormat.format("Invalid message type ( {0} ) is to send to server: {1}", mt, msg));
                    break;
                }

            }
        }
        catch (IllegalStateException e)
        {
            // The handlers are ordered from specific to general, and each one reports back over
            // the same socket.
            String errorMessage = MessageFormat.format("Message is not a valid JSON message: {0}", msg);
            logger.error(errorMessage);
            logger.debug(e);
            socket.sendMessage(errorMessage);
        }
        catch (JsonSyntaxException e)
        {
            String errorMessage = MessageFormat.format("Message is not a valid JSON message: {0}", e.getMessage());
            logger.error(errorMessage);
            logger.trace(e);
            socket.sendMessage(errorMessage);
        }
        catch(IllegalArgumentException e)
        {
            String errorMessage = MessageFormat.format("Invalid MessageType received: {0}", messageType);
            logger.error(e.getMessage());
            logger.info(errorMessage);
            logger.trace(e);
            socket.sendMessage(errorMessage);
        }
        catch(Exception e)
        {
            // Covers a missing messageType and exceptions rethrown by onPublish or onSubscribe;
            // the reply is just the exception message.
            logger.error(e.getMessage());
            logger.trace(e);
            socket.sendMessage(e.getMessage());
        }
    }

    private void onHello(HelloMessage message, ESPWebSocket socket)
    {

        socket.sendMessage("HELLO message from subscriber not implemented yet.");
    }

    /**
     * Handle incoming messages directly from the ESP subscription. 
     * @param json Incoming message from the ESP subscription
     */
    @Override
    public void onEvent(String json)
    {
        // Never throws: parse errors and unknown messageType names are logged and dropped, and no
        // socket is told.
        JsonElement element = null;
        try
        {
            if (null != json)
            {
                element = this.parser.parse(json).getAsJsonObject().get("messageType");
                if( null != element)
                {
                    Constants.MessageType mt = Constants.MessageType.valueOf(element.getAsString());

                    switch (mt)
                    {
                    case EVENT:
                        // An EVENT message is published under its own espUri, so only sockets
                        // listed for that URI receive it.
                        EventMessage eventMessage = this.gson.fromJson(json, EventMessage.class);
                        // The text passed on is EventMessage.toString, not the original json, so
                        // its shape depends on that method.
                        EventService.getInstance().publish(eventMessage.espUri,eventMessage.toString());
                        break;

                    default:
                        logger.error("Received an invalid message type ");
                        break;
                    }
                }
                else
                {
                    // messages without a messageType are published to the root uri
                    EventService.getInstance().publish("/",json);
                }
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
            logger.debug(e);
        }
    }

    @Override
    public void onOpen(WebSocket wsp)
    {
        // Greets each socket with its id as soon as the connection opens, the same content that
        // onWelcome builds.
        HelloMessage message = new HelloMessage();
        ESPWebSocket socket = (ESPWebSocket)wsp;
        message.socketId = socket.getId();
        socket.sendMessage(message.toString());
    }

    @Override
    public void onClose(WebSocket wsp)
    {
        // Only EventService is updated; entries in windowEventSubscribers stay until an
        // unsubscribe arrives for their URI.
        ESPWebSocket socket = (ESPWebSocket) wsp;
        EventService.getInstance().removeEventSubscriber( socket );
    }

    /*
     * Enforce Single-ton Pattern
     */
    private Object readResolve()
    {
        // Serialization calls readResolve, and returning INSTANCE makes a deserialized copy give
        // way to the shared object.
        return INSTANCE;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so clone cannot produce a second instance.
        throw (new CloneNotSupportedException());
    }
}
