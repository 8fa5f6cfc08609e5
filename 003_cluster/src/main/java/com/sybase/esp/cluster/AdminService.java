package com.sybase.esp.cluster;

/**
 * An interface for services used from the Admin service.
 * It creates and removes sessions and gives access to the
 * application, authentication and user services.
 */
public interface AdminService
{
    /**
     * Each session creator takes a free-text description and returns a String. removeSession takes
     * a session id String.
     */
    public String newAdminSession(String description);
    public String newPrivilegedSession(String description);
    public String newPrivilegedUserSession(String description);
    public void removeSession(String sessionId);
    public ApplicationService getApplicationService();
    public AuthService getAuthService();
    public UserService getUserService();
}
