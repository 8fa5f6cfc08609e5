package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Dispatcher;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Updater;

/**
 * The options class for {@link Publisher}, created through {@link Builder}.
 * <p>
 * Please see {@link Publisher} for more information.
 * 
 * @see Publisher
 */
public final class PublisherOptions {

  /**
   * The enumeration type for {@link PublisherOptions} blocking mode.
   */
  public static enum BlockingMode {
    /**
     * The default.
     */
    NONE,
    /**
     * The buffer has to be explicitly flushed using {@link Publisher#flush}.
     */
    EXPLICIT,
    /**
     * The buffer is automatically flushed if it is full.
     */
    AUTOBLOCKING
  };

  /**
   * The builder class for {@link PublisherOptions}
   */
  public static class Builder {
    private SDK.AccessMode m_mode;
    private BlockingMode m_blockingMode;
    private int m_blockSize;
    private int m_bufferSize;
    private Dispatcher m_dispatcher;
    private Updater m_updater;
    private boolean m_async;
    private boolean m_exitOnClose;
    private int m_exitTimeout;
    private int m_finalizerTimeout;
    private String m_timeoutFinalizer;
    private String m_dataHost;
    private int m_dataPort;

    /**
     * Create the default builder
     */
    public Builder() {
      m_mode = SDK.AccessMode.DIRECT;
      m_blockingMode = PublisherOptions.BlockingMode.NONE;
      m_blockSize = 0; // use native buffer size
      m_bufferSize = 0; // no buffering by default
      m_dispatcher = null;
      m_updater = null;
      m_async = true;
      m_exitOnClose = false;
      m_exitTimeout = 0;
      m_finalizerTimeout = 0;
      m_timeoutFinalizer = null;
      m_dataHost = null;
      // -1 stands for no data port chosen.
      m_dataPort = -1;
    }

    /**
     * Sets the publisher default options for high performance publishing:
     * <ul>
     * <li>Direct Access mode</li>
     * <li>BlockingMode AUTOBLOCKING</li>
     * <li>Buffer size 5000 bytes</li>
     * </ul>
     * 
     * @deprecated
     * @return The builder for further chain-calls
     */
    @Deprecated
    public Builder setHighPerformance() {
      // This sets a 5000-byte buffer with AUTOBLOCKING, so create() succeeds only while the mode
      // stays DIRECT and async stays true. Calling setAccessMode with another mode, or
      // setAsyncPublishing(false), afterwards makes create() throw. Block size and the timeouts
      // are left as they were.
      m_mode = SDK.AccessMode.DIRECT;
      m_blockingMode = BlockingMode.AUTOBLOCKING;
      m_bufferSize = 5000;
      m_dispatcher = null;
      m_updater = null;
      m_async = true;
      return this;
    }

    /**
     * @param mode
     *          one of the enumerations {@link SDK.AccessMode}
     * @return the builder for further chained calls
     */
    public Builder setAccessMode(SDK.AccessMode mode) {
      m_mode = mode;
      return this;
    }

    /**
     * @param disp A dispatcher for callback-based I/O
     * @return the builder for further chained calls
     */
    public Builder setDispatcher(Dispatcher disp) {
      m_dispatcher = disp;
      return this;
    }

    /**
     * @param updater The updater that should be used for this publisher
     * @return the builder for further chained calls
     */
    public Builder setUpdater(Updater updater) {
      m_updater = updater;
      return this;
    }

    /**
     * Sets the blocking mode for the publisher.
     * If External Buffering is enabled, this value will be ignored.
     * @param mode
     *          one of the enumerations {@link BlockingMode}
     * @return the builder for further chained calls
     */
    public Builder setBlockingMode(BlockingMode mode) {
      // AUTOBLOCKING combined with a buffer size of 0 makes create() throw.
      m_blockingMode = mode;
      return this;
    }

    /**
     * Enable/disable asynchronous publishing.
     * 
     * @param async
     * @return The builder for further chain-calls
     */
    public Builder setAsyncPublishing(boolean async) {
      // false combined with a buffer size above 0 makes create() throw.
      m_async = async;
      return this;
    }

    /**
     * Specifies publisher behaviour on timeout.
     * 
     * @param timeout
     * @return The builder for further chain-calls
     */
    public Builder setExitOnTimeout(int timeout) {
      m_exitTimeout = timeout;
      return this;
    }

    /**
     * Specify publisher behaviour on close.
     * 
     * @param exitOnClose
     * @return The builder for further chain-calls
     */
    public Builder setExitOnClose(boolean exitOnClose) {
      m_exitOnClose = exitOnClose;
      return this;
    }

    /**
     * Specifies an executable file which can be run before terminating the
     * process if FLUSH operation hangs due to timeout.
     * 
     * @param timeout
     *          The timeout
     * @param timeoutFinalizer
     *          The command to be executed on timeout.
     * @return The builder for further chain-calls.
     */
    public Builder setFinalizerOnTimeout(int timeout, String timeoutFinalizer) {
      // Both values are stored together without checks; passing a null command clears any earlier
      // one.
      m_timeoutFinalizer = timeoutFinalizer;
      m_finalizerTimeout = timeout;
      return this;
    }

    /**
     * Sets the data buffer size in bytes. If External Buffering is enabled,
     * this space will be used to store the messages queued but not sent to the
     * server. Otherwise it will be used for storing all the messages sent by
     * the client. Buffering is available only in DIRECT mode. Specifying a
     * value of 0 means that no buffering shall be used. When size is zero,
     * bufferless operations will be used.
     * 
     * @param size
     * @return The builder for further chain-calls.
     */
    public Builder setBufferSize(int size) {
      // Any value above 0 also requires DIRECT mode and async publishing, or create() throws.
      m_bufferSize = size;
      return this;
    }

    /**
     * @return A new initialized {@link PublisherOptions} object
     */
    public PublisherOptions create() {
      // Creation is rejected for three combinations. A buffer size above 0 is allowed only in
      // DIRECT mode, and only with async publishing. AUTOBLOCKING is allowed only when the buffer
      // size is not 0. These checks run before any defaults are filled in, so a rejected builder
      // is left unchanged.
      if (m_bufferSize > 0 && m_mode != SDK.AccessMode.DIRECT) {
        throw new IllegalStateException("Buffering works only in DIRECT access mode");
      }
      if (m_bufferSize > 0 && m_async == false) {
        throw new IllegalStateException("Cannot do synchronous publishing in buffered mode");
      }
      if (m_bufferSize == 0 && m_blockingMode == BlockingMode.AUTOBLOCKING) {
        throw new IllegalStateException("AUTOBLOCKING is valid only in buffered mode");
      }

      // Only CALLBACK and SELECT get SDK defaults. CALLBACK gets both an updater and a dispatcher;
      // SELECT gets only an updater. DIRECT keeps whatever was set, which may be null. The
      // defaults are written back into this builder, so a later create() reuses them instead of
      // asking the SDK again.
      if (m_mode == SDK.AccessMode.CALLBACK) {
        if (m_updater == null) {
          m_updater = SDK.getInstance().getDefaultUpdater();
        }
        if (m_dispatcher == null) {
          m_dispatcher = SDK.getInstance().getDefaultDispatcher();
        }
      } else if (m_mode == SDK.AccessMode.SELECT) {
        if (m_updater == null) {
          m_updater = SDK.getInstance().getDefaultUpdater();
        }
      }
      return new PublisherOptions(this);
    }
  }
  
  private SDK.AccessMode m_mode;
  private Dispatcher m_dispatcher;
  private Updater m_updater;
  private BlockingMode m_blockingMode;
  private int m_bufferSize = 0;
  private int m_blockSize = 0;
  private boolean m_async;
  private boolean m_exitOnClose;
  private String m_timeoutFinalizer;
  private int m_exitTimeout = 0;
  private int m_finalizerTimeout = 0;
  private String m_dataHost;
  private int m_dataPort;

  
  
  /**
   * Retrieves the current access mode
   * 
   * @return the access mode
   */
  public SDK.AccessMode getAccessMode() {
    return m_mode;
  }

  /**
   * Retrieves the currently set dispatcher.
   * @return The currently set dispatcher.
   */
  public Dispatcher getDispatcher() {
    return m_dispatcher;
  }

  /**
   * Retrieves the currently set updater.
   * @return The currently set updater.
   */
  public Updater getUpdater() {
    return m_updater;
  }

  /**
   * Retrieve the current blocking mode
   * @return the blocking mode
   */
  public BlockingMode getBlockingMode() {
    return m_blockingMode;
  }

  /**
   * Retrieve the current block size
   * @return the block size
   */
  public int getBlockSize() {
    return m_blockSize;
  }

  /**
   * Retrieve the currently set buffer size
   * @return The buffer size
   */
  public int getBufferSize() {
    return m_bufferSize;
  }
  
  /**
   * Retrieve whether the publisher is set to not send/receive 
   * a response from the server
   *  
   * @return The value of the flag.
   */
  public boolean isAsyncMode() {
    return m_async;
  }
  
  /**
   * Retrieve the timeout for closing the connection to the server.
   * 
   * @return The timeout
   */
  public int getTimeoutForExit() {
    return m_exitTimeout;
  }
  
  /**
   * Retrieve whether the client will terminate the process upon close
   * 
   * @return The value of the flag.
   */
  public boolean isExitOnClose() {
    return m_exitOnClose;
  }
  
  /**
   * Retrieve the program as a string which can be run before terminating the process if FLUSH
   * operation hangs due to timeout.
   * @return The program as a string
   */
  public String getTimeoutFinalizerString() {
    return m_timeoutFinalizer;
  }
  
  /**
   * Retrieve the amount of time to wait for
   * executing the finalizer.
   * @return The amount of time
   */
  public int getTimeoutFinalizerInterval() {
    return m_finalizerTimeout;
  }
  
  /**
   * Retrieve the name of the Data Network host.
   * @return The name of the Data Network host.
   */
  public String getDataHost() {
    return m_dataHost;
  }
  
  /**
   * Retrieve the Data Network port.
   * @return The Data Network port.
   */
  public int getDataPort() {
    return m_dataPort;
  }
  
  /**
   * Each value is copied once, so later changes to the builder do not reach this object. The
   * dispatcher and updater are the same instances the builder holds.
   */
  private PublisherOptions(Builder builder) {
    m_mode = builder.m_mode;
    m_dispatcher = builder.m_dispatcher;
    m_updater = builder.m_updater;
    m_blockingMode = builder.m_blockingMode;
    m_async = builder.m_async;
    m_exitOnClose = builder.m_exitOnClose;
    m_timeoutFinalizer = builder.m_timeoutFinalizer;
    m_finalizerTimeout  = builder.m_finalizerTimeout;
    m_exitTimeout = builder.m_exitTimeout;
    m_bufferSize = builder.m_bufferSize;
    m_blockSize = builder.m_blockSize;
    m_dataHost = builder.m_dataHost;
    m_dataPort = builder.m_dataPort;
  }
}
