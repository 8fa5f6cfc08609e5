package com.sybase.esp.sdk;

/**
 * This is the helper class for user definition of a project's properties. The options are created via the Builder. 
 *
 */
public final class ProjectOptions
{
	private SDK.AccessMode m_accessMode;
	private Dispatcher 	  m_dispatcher;
	private Updater        m_updater;
	/**
	 * Stays 0 unless setConnectionRetries is called, because the Builder never initialises it.
	 */
	private int 		  m_connectRetries;
	
	public SDK.AccessMode 
		getAccessMode()
	{
		return m_accessMode;
	}
	
	public Dispatcher 
		getDispatcher()
	{
		return m_dispatcher;
	}
	
	public Updater
		getUpdater()
	{
		return m_updater;
	}
	
	public int
		getConnectionRetries()
	{
		return m_connectRetries;
	}

	/**
	 * Only reachable through Builder.create(), after the mode-specific defaults have been filled
	 * in.
	 */
	private ProjectOptions(Builder builder)
	{
		m_accessMode = builder.m_mode;
		m_dispatcher = builder.m_dispatcher;
		m_updater = builder.m_updater;
		m_connectRetries = builder.m_connectRetries;
	}
	
	public static class Builder
	{
		private SDK.AccessMode m_mode;
		private Dispatcher 	  m_dispatcher = null;
		private Updater        m_updater;
		private int			  m_connectRetries;
		
	public Builder()
		    {
			m_mode = SDK.AccessMode.DIRECT;
			m_updater = null;
		    }
		
	    /**
         * Sets the AccessMode which defaults to DIRECT if not explicitly set via this parameter.
	     * @param mode in which you wish to interface with the project object.
	     * @return The current builder instance.
         */
		public Builder setAccessMode(SDK.AccessMode mode)
		{
			this.m_mode = mode;
			return this;
		}
		
	    /**
         * Sets the dispatcher for the project if desired.
	     * @param dispatcher The dispatcher for this project.
	     * @return The current builder instance.
         */
		public Builder setDispatcher(Dispatcher dispatcher)
		{
			m_dispatcher = dispatcher;
			return this;
		}
		
	    /**
         * Sets the updater. If none is set, the default updater is used in CALLBACK and SELECT modes. 
	     * @param updater The updater.
	     * @return The current builder instance.
         */
		public Builder setUpdater(Updater updater)
		{
			this.m_updater = updater;
			return this;
		}
		
	    /**
	     * The number of connection retries attempts. 
	     * @param retryNo The number of connection retries.
	     * @return The current builder instance.
	     */
		public Builder setConnectionRetries(int retryNo)
		{
			// There is no range check, so negative values are stored as given.
			this.m_connectRetries = retryNo;
			return this;
		}
		
	    /**
         * Will create the project options object with the parameters specified in the helper methods.
	     * @return The project options object.
         */
		public ProjectOptions 	create() 
		{
			// The SDK defaults are looked up here, not when the builder is made. CALLBACK fills in
			// both the updater and the dispatcher, SELECT fills in only the updater, and DIRECT
			// leaves both null when they are unset.
			if (m_mode == SDK.AccessMode.CALLBACK) 
			    {
				if (m_updater == null) 
				    {
					m_updater = SDK.getInstance().getDefaultUpdater();
				    }
				if (m_dispatcher == null) 
				    {
						m_dispatcher = SDK.getInstance().getDefaultDispatcher();
				    }
				}
			else 
			    {
				if (m_mode == SDK.AccessMode.SELECT)
				    {
					if (m_updater == null) 
					    {
						m_updater = SDK.getInstance().getDefaultUpdater();
					    }
				    }
			    }
			return new ProjectOptions(this);
		}


	}


}
