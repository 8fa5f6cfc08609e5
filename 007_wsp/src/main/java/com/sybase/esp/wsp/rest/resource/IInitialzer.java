/*
 * Base for a single initialization hook whose init may throw any exception.
 */
package com.sybase.esp.wsp.rest.resource;

public abstract class IInitialzer {
  public abstract void init() throws Exception;
}
