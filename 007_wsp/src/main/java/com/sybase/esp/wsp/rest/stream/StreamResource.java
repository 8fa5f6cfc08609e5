package com.sybase.esp.wsp.rest.stream;

import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.rest.resource.stream.StreamFormatter;
import com.sybase.esp.wsp.rest.resource.stream.StreamPublisher;

/**
 * Binds the stream publisher and formatter; passes no initializer, so getInitialzer returns null.
 */
public class StreamResource extends IResource {
  public StreamResource() {
    // The arguments are the publisher, the formatter and the initializer. With a null initializer,
    // callers of getInitialzer must cope with null.
    super(new StreamPublisher(), new StreamFormatter(), null);
  }
}
