package com.sybase.esp.sdk;

/**
 * Event that is passed to the SDK user for a project. The event types are:
 * 
 * CONNECTED, DISCONNECTED, STALE, UPTODATE, CLOSED, WARNING, ERROR, SERVER_DEAD and SERVER_ALIVE.
 * 
 * CLOSED is the only final event type. WARNING and ERROR events carry an error.
 */
public final class ProjectEvent implements SdkEvent<ProjectEvent.Type>
{
    public enum Type
    {
        CONNECTED,
        DISCONNECTED,
        STALE,
        UPTODATE,
        CLOSED
        {
            @Override
            public boolean isFinal()
            {
                return true;
            }
        },
        WARNING,
        ERROR,
        SERVER_DEAD, SERVER_ALIVE;
        /**
         * Only CLOSED overrides this, so every other type reports itself as non-final.
         */
        public boolean
        isFinal()
        {
            return false;
        }
    }

    final Type      m_type;
    final Project   m_project;
    /**
     * The constructor does not set this. It stays null until it is assigned, even for ERROR and
     * WARNING events.
     */
    public SdkEventError<Type> m_error;
    @Override
    public SdkEvent.Category
    getCategory()
    {
	return Category.ESP_PROJECT;
    }

    @Override
    public Type
    getType()
    {
	return m_type;
    }

    public Project
    getProject()
    {
	return m_project;
    }

    @Override
    public boolean 
    isFinal()
    {
	return m_type.isFinal();
    }

    @Override
    public SdkEventError<ProjectEvent.Type> 
    getError()
    {
	return m_error;
    }

    @Override
    public String
    toString()
    {
	// For ERROR and WARNING the error is dereferenced, so it must be set before toString() is
	// called on those events.
	return "[" + m_project.getUri() + "] " + m_type.toString() + " " + ((m_type == Type.ERROR || m_type == Type.WARNING) ? m_error.toString() : "");
    }

    public
    ProjectEvent( Project  project,
                  Type type )
    {
	m_type = type;
	m_project = project;
    }
}
