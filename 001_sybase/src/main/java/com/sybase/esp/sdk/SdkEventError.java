/*
 * Holds the error behind an SDK event: a message, the causing throwable and the event type, all
 * fixed at construction and read back through getters or toString.
 */
package com.sybase.esp.sdk;

public class SdkEventError<E extends Enum<E>> {
    public Throwable getThrowable() {
        return m_throwable;
    }

    public E getEventType() {
        return m_type;
    }

    public SdkEventError(String message, Throwable throwable, E type) {
        m_message = message;
        m_throwable = throwable;
        m_type = type;
    }

    /**
     * Null parts print as empty quotes, e.g. message "lost", no throwable and type CLOSED give
     * message='lost': exception='': event='CLOSED'.
     */
    public String toString() {
    	StringBuffer str = new StringBuffer();
    	str.append("message='");
    	str.append(( null == m_message ? "" : m_message ));
    	str.append("': exception='");
    	str.append(( m_throwable == null ? "" : m_throwable.toString() ));
    	str.append("': event='");
    	str.append( m_type == null ? "" : m_type.toString() );
    	str.append("'");
    	return str.toString();
    }
    
    final String m_message;
    final Throwable m_throwable;
    final E m_type;
}
