/*
 * A named user holding role strings added by addRole and tested by hasRole.
 */
package com.sybase.esp.cluster;

public interface User {
    String getName();

    void addRole(String role);

    boolean hasRole(String role);
}
