/*
 * Declares a source of ByteBuffers tied to a Publisher, with an interruptible wait until empty.
 */
package com.sybase.esp.sdk.data;

import java.nio.ByteBuffer;
import java.util.List;

public interface Publishable
{
  Publisher getPublisher();

  List<ByteBuffer> getBuffers() throws InterruptedException;
  
  void waitUntilEmpty() throws InterruptedException;
}
