package com.sybase.esp.sdk.data;

import com.sybase.esp.sdk.Dispatcher;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Updater;

/**
 * The options class for {@link Subscriber}. For information on the options,
 * refer to the Programmer's Guide on advanced topics.
 */
public final class SubscriberOptions {
  /**
   * The builder to create the subscriber options 
   */
  public static class Builder {
    /**
     * Each option starts at zero, false or null, with DIRECT access mode.
     */
    private int m_queueSize = 0;
    private int m_baseDrainTimeout = 0;
    private boolean m_shineThrough = false;
    private int m_pulseInterval = 0;
    private boolean m_droppable = false;
    private boolean m_lossy = false;
    private boolean m_preserveBlocks = false;
    private boolean m_noBase = false;
    private SDK.AccessMode m_mode = SDK.AccessMode.DIRECT;
    private Dispatcher m_dispatcher = null;
    private Updater m_updater = null;
    /**
     * Nothing in this builder assigns this flag, so it reaches isBuffered() as false.
     */
    private boolean m_buffered = false;
    /**
     * getGDSession() returns null unless setGDSession was called.
     */
    private String m_gdName;

    /**
     * Set the access mode of the SubscriberOptions.
     * <p>
     * 
     * @param mode one of the values in {@link SDK.AccessMode}
     * @return
     *          the builder for chained calls <hr>
     */
    public Builder setAccessMode(SDK.AccessMode mode) {
      m_mode = mode;
      return this;
    }

    /**
     * Set an IO dispatcher. This is used only for callback based I/O.
     * 
     * @param disp the IO dispatcher <hr>
     * @return
     *         the builder for Chained calls
     */
    public Builder setDispatcher(Dispatcher disp) {
      m_dispatcher = disp;
      return this;
    }

    /**
     * Set an IO updater.
     * 
     * @param updater The updater that should be used for this subscriber
     * <hr>
     * @return
     *         the builder for Chained calls
     */
    public Builder setUpdater(Updater updater) {
      m_updater = updater;
      return this;
    }
    /**
     * Sets the depth of queue between the dispatcher and the receive thread in
     * number of data frames i.e. each count represents a frame that was
     * received from the server. To have the buffering disabled, set the
     * <b>size</b> to zero.
     * 
     * @param size The size of the buffer.
     * <hr>
     * @return
     *         the builder for Chained calls
     */
    public Builder setQueueSize(int size) {
      // Stored as given with no range check; 0 disables the queue.
      m_queueSize = size;
      return this;
    }

    /**
     * Specifies whether or not the data received by server could be dropped.
     * This feature may be used when subscriber is too slow to handle incoming
     * data and preferable to not block the server.
     * 
     * @param droppable droppable flag
     * <hr>
     * @return the builder for Chained calls
     */
    public Builder setDroppable(boolean droppable) {
      m_droppable = droppable;
      return this;
    }

    /**
     * Specifies whether or not the sequence of records that the server is to
     * be considered lossy, or not, when overflowed.
     * 
     * @param lossy lossy flag
     * <hr>
     * @return the builder for Chained calls
     */
    public Builder setLossy(boolean lossy) {
      m_lossy = lossy;
      return this;
    }

    /**
     * Specifies whether or not the client intends the opcode sequence of
     * events within a message to remain within the message from server to
     * client.
     * 
     * @param preserve preserve blocks flag
     * <hr>
     * @return the builder for Chained calls
     */
    public Builder setPreserveBlocks(boolean preserve) {
      m_preserveBlocks = preserve;
      return this;
    }

    /**
     * Specifies whether or not the client does NOT want receiving SHINE_THROUGH
     * records.
     * 
     * @param shineThrough
     * <hr>
     * @return
     *         the builder for Chained calls
     */
    public Builder setShineThrough(boolean shineThrough) {
      // Stored exactly as passed and returned unchanged by isShineThrough().
      m_shineThrough = shineThrough;
      return this;
    }

    /**
     * Specifies whether or not the client does NOT want to send information about
     * the initial state of fields with updates in the message from server to
     * client.
     * 
     * @param no_base
     * <hr>
     * @return
     *         the builder for Chained calls
     * <hr>
     */
    public Builder setNoBase(boolean no_base) {
      m_noBase = no_base;
      return this;
    }

    /**
     * Pulse interval indicates how often does the server send keep-alive messages
     * to the client.
     * 
     * @param interval Pulse-interval in seconds
     * <hr> 
     * @return
     *         the builder for Chained calls
     */
    public Builder setPulseInterval(int interval) {
      m_pulseInterval = interval;
      return this;
    }

    /**
     * If a base record is held up because of preference to not send a shine
     * through, then a time out can be specified for the base. When specified, it
     * indicates the amount of time to wait for an updated record with a shine
     * through. Values below 1000 are ignored.
     * 
     * @param timeout
     *          in milliseconds.
     * <hr>
     * @return
     *         the builder for Chained calls
     */
    public Builder setBaseDrainTimeout(int timeout) {
      // Values below 1000 are dropped without error, and the previous value is kept. So
      // setBaseDrainTimeout(2000) followed by setBaseDrainTimeout(500) leaves 2000, and the
      // default 0 survives any sub-1000 call.
      if (timeout >= 1000)
        m_baseDrainTimeout = timeout;
      return this;
    }

    /**
     * Set the subscribers subscription options to create a disaster recovery
     * subscriber.
     *
     * @param gdName Disaster recovery session name
     * <hr>
     * @return
     *         the builder for Chained calls
     *<hr>
     */
    public Builder setGDSession(String gdName) {
      m_gdName = gdName;
      return this;
    }

    /**
     * To be called at the end of the chain calls.
     * 
     * @return the newly created {@link SubscriberOptions}
     */
    public SubscriberOptions create() {
      // Unlike PublisherOptions, no combination of settings is rejected here. CALLBACK gets a
      // default updater and dispatcher, and SELECT only an updater. DIRECT keeps whatever was set,
      // which may be null. The defaults are stored back into the builder, so later create() calls
      // reuse them.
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
      return new SubscriberOptions(this);
    }
  }

  /**
   * Copies the values from the builder.
   */
  private SubscriberOptions(Builder builder) {
    // The values are copied once; changing the builder later does not affect this instance. The
    // dispatcher and updater references are shared with the builder.
    m_buffered = builder.m_buffered;
    m_queueSize = builder.m_queueSize;
    m_shineThrough = builder.m_shineThrough;
    m_pulseInterval = builder.m_pulseInterval;
    m_baseDrainTimeout = builder.m_baseDrainTimeout;
    m_droppable = builder.m_droppable;
    m_preserveBlocks = builder.m_preserveBlocks;
    m_lossy = builder.m_lossy;
    m_noBase = builder.m_noBase;
    m_mode = builder.m_mode;
    m_dispatcher = builder.m_dispatcher;
    m_updater = builder.m_updater;
    m_gdName = builder.m_gdName;
  }

  private int m_queueSize;
  private int m_baseDrainTimeout;
  private boolean m_shineThrough;
  private boolean m_droppable;
  private boolean m_lossy;
  private boolean m_preserveBlocks;
  private boolean m_noBase;
  private int m_pulseInterval;
  private boolean m_buffered;
  private SDK.AccessMode m_mode;
  private Dispatcher m_dispatcher;
  private Updater m_updater;
  private String m_gdName;


  /**
   * Retrieves <i>buffered</i> flag
   * @return <i>buffered</i> flag
   */
  public boolean isBuffered() {
    return m_buffered;
  }

  /**
   * Retrieves the queue size
   * @return The queue size
   */
  public int getQueueSize() {
    return m_queueSize;
  }

  /**
   * Retrieves the base-drain timeout
   * @return The base-drain timeout
   */
  public int getBaseDrainTimeout() {
    return m_baseDrainTimeout;
  }

  /**
   * Retrieves the pulse interval
   * @return The pulse-interval
   */
  public int getPulseInterval() {
    return m_pulseInterval;
  }

  /**
   * Retrieves shine-through flag
   * @return The shine-through flag
   */
  public boolean isShineThrough() {
    return m_shineThrough;
  }

  /**
   * Retrieves droppable flag
   * @return the droppable flag
   */
  public boolean isDroppable() {
    return m_droppable;
  }

  /**
   * Retrieves preserve-blocks flag
   * @return The preserve blocks flag
   */
  public boolean isPreserveBlocks() {
    return m_preserveBlocks;
  }

  /**
   * Retrieves noBase flag
   * @return The noBase flag
   */
  public boolean isNoBase() {
    return m_noBase;
  }

  /**
   * Retrieves lossy flag
   * @return The lossy flag
   */
  public boolean isLossy() {
    return m_lossy;
  }

  /**
   * Retrieves the access mode
   * @return The access mode
   */
  public SDK.AccessMode getAccessMode() {
    return m_mode;
  }

  /**
   * Retrieves the dispatcher instance that will be used with a CallbackAccess
   * @return The dispatcher
   */
  public Dispatcher getDispatcher() {
    return m_dispatcher;
  }

  /**
   * Retrieves the updater instance
   * @return The updater
   */
  public Updater getUpdater() {
    return m_updater;
  }

  /**
   * Retrieve the name of the disaster recovery session
   * @return The Gd session name
   */
  public String getGDSession() {
    return m_gdName;
  }
}
