/*
 * Connects one WebSocket client to a single stream or SQL query of an event-stream project and
 * sends each row it receives to EventService, keyed by a per-socket event URI. The
 * subscribe-message constructor starts the SDK, decodes the Basic authorization header, opens and
 * connects the project, and takes a pooled publisher when the stream is a guaranteed-delivery
 * checkpoint stream. Callers must then run init, which creates and subscribes the inner
 * ESPSubscriber, then start, which connects it, and finally stop. Rows arrive through processEvent
 * as DATA events, and CHECKPOINT events commit the sequence number back through the publisher.
 */
package com.sybase.esp.wsp.socket;

import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.MessageReader;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.RowReader;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.wsp.ESPWSUtils;
import com.sybase.esp.wsp.socket.message.MetadataMessage;
import com.sybase.esp.wsp.socket.message.SubscribeMessage;
import com.sybase.esp.wsp.socket.message.formatter.DateConverter;
import com.sybase.esp.wsp.socket.message.formatter.MetadataService;
import com.sybase.esp.wsp.socket.message.formatter.ReaderFormatter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.cli.MissingArgumentException;
import org.apache.log4j.Logger;

public class WindowEventSubscriber
{
    /**
     * Identity of this subscription: the converted topic plus "/" plus the socket id. equals,
     * hashCode and toString all rest on it.
     */
    private final String eventUri;
    private String streamName;
    private String sql;
    private String espUri;
    private ESPSubscriber espSubscriber;
    private Project project;
    private Map<String, String> sOptions;

    /**
     * Stays null unless the stream is a guaranteed-delivery checkpoint stream and the pool
     * returned a publisher. While it is null, CHECKPOINT events commit nothing.
     */
    private  Publisher publisher = null;
    private static Logger logger = org.apache.log4j.Logger.getLogger("WindowEventSubscriber");

    public WindowEventSubscriber(SubscribeMessage subMsg, ESPWebSocket socket) throws Exception
    {
        try {
            SDK sdk = SDK.getInstance();
            // An IOException from starting the SDK is only printed, so construction goes on and
            // any failure shows up later at getProject or connect.
            sdk.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.espUri = MetadataMessage.convertFromRESTfulUri(subMsg.espUri);
        // For example, a topic of "/w1/p1/s1" on socket "abc" gives the event URI "/w1/p1/s1/abc".
        this.eventUri = this.espUri + "/" + socket.getId();

        String streamUri1 = MetadataService.getClusterUri() + this.espUri;
        Uri streamUri = new Uri.Builder(streamUri1).create();
        // The project URI is rebuilt from the cluster URI plus the workspace and project names
        // parsed out of the stream URI, dropping the stream part.
        String projectUri1 = MetadataService.getClusterUri() + "/" + streamUri.getWorkspaceName() + "/" + streamUri.getProjectName();
        Uri projectUri = new Uri.Builder(projectUri1).create();
        String authType = MetadataService.getAuthType();
        String authorization = subMsg.authorization;
        String encoded = null;
        // Only a header starting with "Basic" is decoded. The text after the prefix is
        // Base64-decoded with the platform default charset, and if the header is absent or
        // invalid, null goes to createCredentials.
        if (authorization != null && authorization.startsWith("Basic")) {
          String base64 = authorization.substring("Basic".length()).trim();
          try {
              byte [] bytes = DatatypeConverter.parseBase64Binary(base64);
              encoded = new String(bytes);
          } catch (IllegalArgumentException e) {
              // invalid Base64 leaves the credentials unset
          }

        }
        Credentials credentials = null;
        try {
            credentials = ESPWSUtils.createCredentials(authType, encoded);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            throw e1;
        } catch (MissingArgumentException e) {
            e.printStackTrace();
            throw e;
        }

        this.streamName = streamUri.getStreamName();
        this.sql = subMsg.sql;
        try {
            this.project = SDK.getInstance().getProject(projectUri, credentials);
        } catch (LoginException e) {
            e.printStackTrace();
            throw e;
        } catch (EntityNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (ServerErrorException e) {
            e.printStackTrace();
            throw e;
        }
        try {
            // Waits up to MINUTE_IN_MILLIS, which is 60000 ms, for the project connection. Login
            // and I/O failures are printed and rethrown, so no instance is built.
            this.project.connect(ESPSubscriber.MINUTE_IN_MILLIS);
        } catch (LoginException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        Map<String, String> sOptions =  subMsg.subscribeOptions;
        // Kept on the instance because the inner ESPSubscriber reads these options when it
        // subscribes during init.
        this.sOptions = sOptions;
        if (streamName != null) {
            // A checkpoint publisher is sought only for a named stream, never for SQL
            // subscriptions. Pool failures are swallowed, which leaves publisher null.
            if (project.isGDCheckPointStream(streamName)) {
                PublisherPool pool = PublisherPool.getInstance();
                try {
                    Map<String, String> pOptions = new HashMap<String, String>();
                    publisher = pool.getPublisher(espUri, encoded, pOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets only espUri and eventUri, with no SDK or project work. Because equality rests on
     * eventUri alone, the result equals a fully built subscriber for the same topic and socket.
     */
    public WindowEventSubscriber(String espUri, ESPWebSocket socket)
    {
        this.espUri = MetadataMessage.convertFromRESTfulUri(espUri);
        this.eventUri = this.espUri + "/" + socket.getId();
    }

    public String getEventUri()
    {
        return this.eventUri ;
    }

    public String toString() {
        String string = "" + this.eventUri;
        return string;
    }


    /**
     * Subscribing happens inside the ESPSubscriber constructor, so this must run before start, and
     * start and stop dereference the subscriber it creates.
     */
    public void init() throws Exception {
        this.espSubscriber = new ESPSubscriber(project);
    }

    public void start() throws LoginException, IOException {
        this.espSubscriber.connect();
    }

    public void stop() {
        this.espSubscriber.close();
    }

    class ESPSubscriber implements Callback<SubscriberEvent>
    {
        private Subscriber subscriber;
        private ReaderFormatter formatter;
        private Project project;

        /**
         * Shared with the outer constructor as the project connect timeout in milliseconds.
         */
        protected static final int MINUTE_IN_MILLIS = 60 * 1000;

        public ESPSubscriber(Project project) throws Exception{
            this.project = project;
            this.formatter = new ReaderFormatter();
            // The formatter is initialised before subscribe, so it is ready before any callback
            // can arrive.
            formatter.init();
            subscribe();
        }

        /**
         * Failures here are logged and rethrown as an unchecked exception, so construction fails.
         */
        public void subscribe() {
            try {

              SubscriberOptions.Builder builder = new SubscriberOptions.Builder()
                  .setAccessMode(SDK.AccessMode.CALLBACK);
              // set these attributes optionally
              if(sOptions.get("gdSession") != null) {
                  builder.setGDSession(sOptions.get("gdSession"));
              }
              if(sOptions.get("gd") != null) {
                  builder.setGDSession(sOptions.get("gd"));
              }
              // "base" is the inverse of "noBase" and is applied after it, so for example
              // noBase=true with base=true ends as noBase=false.
              if(sOptions.get("noBase") != null) {
                  builder.setNoBase(Boolean.valueOf(sOptions.get("noBase")));
              }
              if(sOptions.get("base") != null) {
                  builder.setNoBase(!Boolean.valueOf(sOptions.get("base")));
              }
              if(sOptions.get("baseDrainTimeout") != null) {
                  // A non-numeric value throws NumberFormatException, which the catch below logs
                  // and rethrows.
                  builder.setBaseDrainTimeout(Integer.valueOf(sOptions.get("baseDrainTimeout")));
              }
              if (sOptions.get("droppable") != null) {
                  // Boolean.valueOf yields true only for "true" in any letter case. Any other
                  // text, such as "yes", yields false.
                  builder.setDroppable(Boolean.valueOf(sOptions.get("droppable")));
              }
              if (sOptions.get("lossy") != null) {
                  builder.setLossy(Boolean.valueOf(sOptions.get("lossy")));
              }
              if (sOptions.get("pulseInterval") != null) {
                  builder.setPulseInterval(Integer.valueOf(sOptions.get("pulseInterval")));
              }
              if (sOptions.get("queueSize") != null) {
                  builder.setQueueSize(Integer.valueOf(sOptions.get("queueSize")));
              }
              if (sOptions.get("shineThrough") != null) {
                  builder.setShineThrough(Boolean.valueOf(sOptions.get("shineThrough")));
              }
              if (sOptions.get("preserveBlocks") != null) {
                  builder.setPreserveBlocks(Boolean.valueOf(sOptions.get("preserveBlocks")));
              }
              SubscriberOptions options = builder.create();

                this.subscriber = this.project.createSubscriber(options);
                // This object is registered for every SubscriberEvent type, but processEvent acts
                // only on CHECKPOINT and DATA.
                this.subscriber.setCallback(EnumSet.allOf(SubscriberEvent.Type.class), this);
                // A stream name parsed from the topic takes precedence over the sql field. With
                // neither, the thrown exception becomes an IllegalStateException below.
                if (streamName != null) {
                    this.subscriber.subscribeStream(streamName);
                } else {

                    if (sql != null) {
                        this.subscriber.subscribeSql(sql);
                    } else {
                        throw new EntityNotFoundException("Neither streamName nor sql is provided in subscription request.");
                    }
                }
            }
            catch (Exception e) {
                logger.error(e);
                throw new IllegalStateException(e);
            }
        }

        public void connect() throws LoginException, IOException {
            this.subscriber.connect();
        }

        /**
         * Does nothing if the subscriber is already closed. A disconnect failure is logged as a
         * warning, and close still runs in the finally block, where its own IOException is
         * ignored.
         */
        public void close() {
            if (!this.subscriber.isClosed()) {
                try {
                    this.subscriber.disconnect();
                } catch (IOException e) {
                    logger.warn(e);
                } finally {
                    try {
                        this.subscriber.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        public String getName() {
            return "WebSocketSubscriber: " + getEventUri();
        }

        /**
         * Runs on the SDK callback thread. IOExceptions from either branch are printed and not
         * propagated, so one failed event does not stop later ones.
         */
        public void processEvent(SubscriberEvent subEvent) {
            try {
                switch (subEvent.getType()) {
                case CHECKPOINT:
                    if (streamName != null) {
                        // Commits exactly one stream id and one sequence number, using the GD
                        // session set in the subscriber options.
                        int streamId = project.getStream(streamName).getStreamId();
                        long seqNo = subEvent.getSeqNo();
                        int[] streamIds = new int[1];
                        streamIds[0] = streamId;
                        long[] seqNos = new long[1];
                        seqNos[0] = seqNo;
                        if (publisher != null) {
                            publisher.commitGD(subscriber.getOptions().getGDSession(), streamIds, seqNos );
                        }

                    }
                    break;
                case DATA:
                    MessageReader reader = subEvent.getMessageReader();
                    boolean gd = false;
                    try {
                        // If the GD check fails, rows are read as non-GD.
                        gd = subscriber.isGD();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    while (reader.hasNextRow()) {
                        RowReader rr = reader.nextRowReader(gd);
                        DateConverter dateConverter = DateConverter.getInstance();
                        // The timestamp is taken fresh for each row, so rows of one message can
                        // carry different times.
                        String time = dateConverter.convertDateToDateTimeString(new Date());
                        String data = formatter.convert(rr, time, eventUri);
                        // The key is the outer eventUri, the same value passed to the formatter,
                        // so listeners registered under that URI receive the formatted row.
                        EventService.getInstance().publish(WindowEventSubscriber.this.eventUri, data);
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getEspUri() {
        return this.espUri;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With eventUri null the hash is 31, otherwise it is 31 plus eventUri.hashCode().
        result = prime * result + ((eventUri == null) ? 0 : eventUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        // Exact class match is required, so a subclass instance never equals a
        // WindowEventSubscriber.
        if (!(getClass() == obj.getClass())) {
            return false;
        }
        WindowEventSubscriber other = (WindowEventSubscriber) obj;
        if (null == this.eventUri) {
            if (null != other.eventUri) {
                return false;
            } else {
                return true;
            }
        } else {
            return this.eventUri.equals(other.eventUri);
        }
    }

    public String getSubscriptionChannel() {
        return null;
    }

}
