package com.sybase.esp.sdk;

import java.io.IOException;

/**
 * SDK representation of an ESP clock.
 * 
 * A project clock serves as the timing engine for the project. The Clock Interface allows user to manipulate the clock
 * of the project to which the interface is associated with.
 * 
 */
public interface Clock
{
    /**
     * Gets the clock rate
     */	
    public double getRate();

    /**
     * Gets the clock time
     */
    public long getTime();
    
    /**
     * Gets the clock mode
     */ 
    public boolean isReal();

    /**
     * Gets the clock max sleep
     */
    public int getMaxSleep();
    
    /**
     * Gets the clock pause count
     */
    public int getPauseCount();

    /**
     * Returns whether the project will pause on debug.
     */
    public boolean willPauseOnDebug() throws IOException;

    /**
     * Updates the clock's time and rate information.
     */
    public void update() throws IOException;

    /**
     * Sets the new rate.
     *
     * @param rate The new rate of the clock.
     */
    public void setRate(double rate) throws IOException;

    /**
     * Set the clock time.
     */
    public void setTime(long initialTime) throws IOException;
        
    /**
     * Set the rate and time together.
     * 
     * @param rate The new rate of the clock
     * @param baseTime The new base time.
     */
    public void setRateTime(double rate, long baseTime) throws IOException;
    
    
    /**
     * Resets the "clock" to the real time
     */
    public void resetToReal() throws IOException;
    
    /**
     * Controls whether project will pause when in debug mode.
     *
     * @param on True if the clock will pause on debug.
     */
    public void setPauseOnDebug(boolean on) throws IOException;
	
    /**
     * Pauses the clock
     */
    public void pause() throws IOException;
	
    /**
     * Resumes the clock from a paused state
     */
    public void resume() throws IOException;
    
}
