/*
 * Handles project events delivered in callback mode. Every event is printed under the handler's
 * name. A CONNECTED event creates a callback-mode publisher on the project and registers a
 * PublisherHandler for all publisher event types. An ERROR event also prints the error detail.
 */
package com.sybase.cepuser;

import com.sybase.esp.sdk.Callback;
import com.sybase.esp.sdk.ProjectEvent;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.data.PublisherEvent;
import com.sybase.esp.sdk.data.PublisherOptions;

import java.io.IOException;
import java.util.EnumSet;

public class ProjectHandler implements Callback<ProjectEvent> {
    /**
     * Label set once by the constructor, used as the callback name and as the prefix of every
     * printed line.
     */
    String m_name;

    ProjectHandler ( String n ) {
      m_name = n;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public void processEvent(ProjectEvent event) {
        System.out.println(m_name + " :" + event);
        switch ( event.getType() ) {
            case CONNECTED:
                try {
                    PublisherOptions pub_options  =
                            new PublisherOptions.Builder().setAccessMode(SDK.AccessMode.CALLBACK).create();
                    // The PublisherHandler constructor reads the stream schema and can throw
                    // IOException; that failure is only printed, and no publisher callback is
                    // registered.
                    event.getProject().createPublisher(pub_options).setCallback(EnumSet.allOf(PublisherEvent.Type.class),
                            new PublisherHandler(event.getProject()));
                } catch (IOException e) {
                    e.printStackTrace();
                }  break;
            case ERROR:
                System.out.println(m_name +" : " + event + "[" + event.getError() + "]");
                break;
            default:
                System.out.println(m_name + " : " + event);
                break;
        }
    }
}
