/*
 * Holds WebSocket connection settings: the port as text, plus secured and enabled flags that
 * default to false.
 */
package com.sybase.esp.wsp.socket;

public class WebSocketProviderConnection
{
  private String _port;
  private boolean _secured;
  private boolean _enabled;

  public void setPort(String port) { _port = port; }
  public String getPort() { return _port; }

  public void setSecured(boolean secured) { _secured = secured; }
  public boolean getSecured() { return _secured; }

  public void setEnabled(boolean enabled) { _enabled = enabled; }
  public boolean getEnabled() { return _enabled; }
}
