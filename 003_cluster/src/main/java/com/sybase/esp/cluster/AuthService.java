package com.sybase.esp.cluster;

/**
 * An interface to SybaseESP AuthService.
 */
public interface AuthService
{
    /**
     * Authenticate a user.
     *
     * @param user The user name.
     * @param pass The password to use.
     * @return true if authenticated; false otherwise.
     */
    public boolean authenticate(String user, char[] pass);
}
