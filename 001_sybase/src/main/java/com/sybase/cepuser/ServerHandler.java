/*
 * Reacts to server events in callback mode by opening the project "default" and attaching a
 * ProjectHandler for all project event types. On CONNECTED this happens only when the server name
 * compares equal to "esp_default:0000". On APPLICATION_LIST_CHANGE it happens only when the name
 * differs, and the lookup uses a different address. Each attached handler is named with a branch
 * prefix and the shared counter.
 */
package com.sybase.cepuser;

import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.ProjectEvent;
import com.sybase.esp.sdk.ProjectOptions;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.ServerEvent;
import com.sybase.esp.sdk.exception.EntityNotFoundException;
import com.sybase.esp.sdk.exception.ServerErrorException;

import java.io.IOException;
import java.util.EnumSet;

public class ServerHandler implements Callback<ServerEvent> {
    /**
     * Pre-incremented before use, so names start at 1, for example Mhandler1 and then Phandler2;
     * both branches share this one counter.
     */
    int    count = 0;

    public ServerHandler(String n) {
        this.m_name = n;
    }

    String m_name;

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void processEvent(ServerEvent event) {
        System.out.println(m_name + ":" + " :" + event);
        Object s = null;
        switch ( event.getType() ) {
            case CONNECTED:
                // compareTo returns 0 only for identical strings, so this is an exact,
                // case-sensitive match.
                if ( event.getServer().getConnectionUri().getServerName().compareTo("esp_default:0000") == 0) {
                    try {
                        ProjectOptions proj_options  =
                                new ProjectOptions.Builder().setAccessMode(SDK.AccessMode.CALLBACK).create();
                        // Lookup failures (EntityNotFoundException, IOException,
                        // ServerErrorException) are printed and the event ends with no project
                        // callback attached.
                        event.getServer().getProject("default","espserver.example:9600",proj_options).setCallback(EnumSet.allOf(ProjectEvent.Type.class),
                                new ProjectHandler("Mhandler"+ ++count));
                    } catch(EntityNotFoundException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ServerErrorException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Other server event types are only printed at the top of this method.
            case APPLICATION_LIST_CHANGE:
                if ( event.getServer().getConnectionUri().getServerName().compareTo("esp_default:0000") != 0)
                    try {
                        ProjectOptions proj_options  =
                                new ProjectOptions.Builder().setAccessMode(SDK.AccessMode.CALLBACK).create();
                        event.getServer().getProject("default","espserver.example:9900",proj_options).setCallback(EnumSet.allOf(ProjectEvent.Type.class),
                                new ProjectHandler("Phandler"+ ++count));
                    } catch (EntityNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ServerErrorException e) {
                        e.printStackTrace();
                    }
        }
    }
}
