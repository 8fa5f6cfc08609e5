/*
 * Keeps a process-wide pool of SDK publishers, one per project and decoded credential pair, and
 * writes client rows through them. publish decodes a Basic authorization value and fetches or
 * creates a connected publisher through getPublisher. It then resolves the stream and its
 * effective schema, converts each row map with WritterFormatter and publishes that row.
 * messageCounts tracks the publishes since the last commit for each publisher, and a commit
 * happens once bufferSize publishes (10 by default) have built up. sOptions keeps the options of
 * the most recent publish call for the two-argument getPublisher.
 */
package com.sybase.esp.wsp.socket;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.MessageWriter;
import com.sybase.esp.sdk.data.Publisher;
import com.sybase.esp.sdk.data.PublisherOptions;
import com.sybase.esp.sdk.data.RelativeRowWriter;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;
import com.sybase.esp.wsp.socket.message.MetadataMessage;
import com.sybase.esp.wsp.socket.message.PublishMessage;
import com.sybase.esp.wsp.socket.message.formatter.MetadataService;
import com.sybase.esp.wsp.socket.message.formatter.WritterFormatter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class PublisherPool {
  
  private static Logger logger = Logger.getLogger(PublisherPool.class);
  
  
  private static volatile PublisherPool INSTANCE;
  
  /**
   * The key is the project URI alone, or the project URI plus a newline plus the decoded
   * credentials.
   */
  private final HashMap<String, Publisher> publishers = new HashMap<String,Publisher>();
  /**
   * Counts rise by one per published row and go back to 0 after each commit.
   */
  private HashMap<Publisher, Integer> messageCounts = new HashMap<Publisher,Integer>();

  /**
   * This is overwritten by every publish call, so the two-argument getPublisher uses whichever
   * options came last.
   */
  private Map<String, String> sOptions;
  
  private PublisherPool() {}
  
  public static PublisherPool getInstance() {
    if (INSTANCE == null)
      INSTANCE = new PublisherPool();
    return INSTANCE;
  }
  
  /** 
   * Publish a message on a publisher. Either gets an existing publisher for the
   * identified stream's project or creates a new one with the decoded
   * credentials, and then publishes the message's rows.
   * 
   * @param message Message (record) to be published.
   * @throws Exception 
   */
  public void publish(PublishMessage message) throws Exception {
    String espUri = message.espUri;
    String encodedAuthStr;
    String decodedAuthStr = null;
    Map<String, String> sOptions = message.publishOptions;
    this.sOptions = sOptions;
    encodedAuthStr = message.authorization;
    // Without a "Basic" prefix, decodedAuthStr stays null and the publisher is keyed by project
    // URI alone.
    if(encodedAuthStr != null && encodedAuthStr.startsWith("Basic")) {
      encodedAuthStr = encodedAuthStr.substring("Basic".length()).trim();
      try {
        // The Base64 text after "Basic" is trimmed, and the decoded bytes become a String in the
        // platform default charset.
        decodedAuthStr = new String(DatatypeConverter.parseBase64Binary(encodedAuthStr));
      } catch (IllegalArgumentException e) {
         throw e;
      }
    }
    // The client's RESTful URI is converted to a stream path, which getPublisher appends to the
    // cluster URI.
    Publisher publisher = getPublisher(MetadataMessage.convertFromRESTfulUri(espUri), decodedAuthStr, sOptions);
    Project project = publisher.getProject();
    
    String streamUri = MetadataMessage.convertFromRESTfulUri(espUri);
    String fullStreamUri = MetadataService.getClusterUri() + streamUri;
    
    Uri uri = new Uri.Builder(fullStreamUri).create();

    Stream stream = null;
    // IOExceptions are rethrown as plain Exceptions that carry only the message text.
    try {
      stream = project.getStream(uri.getStreamName());
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    }
    Schema schema = null;
    try {
      schema = stream.getEffectiveSchema();
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    }
    MessageWriter writer = null;
    try {
      writer = publisher.getMessageWriter(stream);
    } catch (IOException e) {
      throw new Exception(e.getMessage());
    }
    // The event value must be a list of column-to-value maps, and the single opcode applies to
    // every row.
    List rows = (List) message.event.getValue();
    String op = message.event.getOpcode();
     
    for(Object ro: rows){
      Map row = (Map<String,Object>) ro;
     
       // Each row gets its own row writer from the shared message writer and is published on its
       // own.
       RelativeRowWriter rowWriter = writer.getRelativeRowWriter();
       logger.trace("Converting record for stream: " + message.espUri);
       rowWriter.startRow();
       
       // The opcode must match an Operation constant name exactly, or valueOf throws
       // IllegalArgumentException. A null opcode means INSERT.
       if(op != null)
         rowWriter.setOperation(Stream.Operation.valueOf(op));
       else
         rowWriter.setOperation(Stream.Operation.INSERT);
       
       WritterFormatter formatter = new WritterFormatter();    
       try {
         rowWriter = formatter.convert(rowWriter, row, schema);
       } catch (Exception e1) {
         e1.printStackTrace();
         throw new Exception(e1.getMessage());
       }
         rowWriter.endRow();
      
     try {
       publisher.publish(writer);
       
      // getPublisher put a 0 for every publisher it created, so this lookup finds a count.
      int count = messageCounts.get(publisher);
      count++;
      
      // With bufferSize "3", counts go 1, 2, 3, and the third row triggers a commit and a reset to
      // 0. A non-numeric value throws NumberFormatException.
      int bufferSize = 10;
      if(sOptions != null && sOptions.get("bufferSize") != null){
        bufferSize = Integer.valueOf(sOptions.get("bufferSize"));
      }
      if(count >= bufferSize){
        publisher.commit();
        count = 0;
      }
      synchronized(messageCounts) {
        messageCounts.put(publisher, count);
      }
     } catch (IOException e) {
       throw new Exception(e.getMessage());
     } 
    } 
  }

  /**
   * Return a Publisher, either from the Publisher Pool or make a new one.
   * @param uriString URI of the stream for which a publisher is desired.
   * @return The new or existing publisher
   * @throws Exception
   */
  public Publisher getPublisher(String uriString, String credentials) throws Exception {
    // This uses the options from the last publish call, which only take effect if a new publisher
    // has to be created.
    return getPublisher(uriString, credentials, sOptions);
  }
    
  
  /**
   * Return a Publisher, either from the Publisher Pool or make a new one.
   * @param uriString Second part of full stream URI.
   * @param options
   * @return The new or existing publisher
   * @throws Exception
   */
  public Publisher getPublisher(String uriString, String credentials, 
      Map<String, String> options) throws Exception {
    String fullStreamUri = MetadataService.getClusterUri() + uriString;
    
    Uri uri = new Uri.Builder(fullStreamUri).create();

    
    // The project URI is the cluster URI followed by "/workspace/project", taken from the parsed
    // stream URI.
    String projectUri = MetadataService.getClusterUri() + "/" + uri.getWorkspaceName() + "/" +
        uri.getProjectName();
    
    // Including the credentials gives different users of the same project separate publishers.
    String publisherKey = (credentials == null) ? projectUri : projectUri + "\n" + credentials;
    
    Publisher publisher = null;
    
    // A publisher is created only for an unseen key, and its count starts at 0. A key seen before
    // returns the pooled publisher whatever options are passed.
    if (!publishers.containsKey(publisherKey)) {
      publisher = createPublisher(projectUri, options, credentials);
      
      synchronized (publishers) {
        publishers.put(publisherKey, publisher);  
      }
      
      synchronized (messageCounts){
        messageCounts.put(publisher, 0);
      }
    } else {
      publisher = publishers.get(publisherKey);
    }

    return publisher;
  }   
  
  /**
   * The defaults are DIRECT access and a buffer size of 10, and each option present in the map
   * overrides its default. A null map is treated as empty.
   */
  private Publisher createPublisher(String uriString, Map<String, String> options, String authz) throws Exception {
    
    PublisherOptions.Builder pBuilder = new PublisherOptions.Builder();
    pBuilder.setAccessMode(SDK.AccessMode.DIRECT).setBufferSize(10);
    
    
    if(options == null)
      options = new HashMap<String, String>();
    if(options.get("async") != null)
      pBuilder.setAsyncPublishing(Boolean.valueOf(options.get("async")));     
    if(options.get("bufferSize") != null)
      pBuilder.setBufferSize(Integer.valueOf(options.get("bufferSize")));
    if(options.get("exitOnClose") != null)
      pBuilder.setExitOnClose(Boolean.valueOf(options.get("exitOnClose")));
    if(options.get("exitOnTimeout") != null)
      pBuilder.setExitOnTimeout(Integer.valueOf(options.get("exitOnTimeout")));
    
    PublisherOptions pOpts = pBuilder.create();
    
    // SDK credentials are built from the decoded authorization string, which may be null.
    Credentials uCredentials = MetadataService.getCredentials(authz);
    
    Uri uri = new Uri.Builder(uriString).create();

    Publisher publisher = null;
    
    try {
      // Each SDK failure is printed and then rethrown unchanged to the caller of publish or
      // getPublisher.
      publisher = SDK.getInstance().createPublisher(uri, uCredentials, pOpts);
      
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
      // The publisher is connected before it is returned, so the pool holds only publishers whose
      // connect call succeeded.
      publisher.connect();
    } catch (LoginException e) {
      e.printStackTrace();
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    
    return publisher;
  }
  
}
