/*
 * Creates users from a name and a password given as a char array.
 */
package com.sybase.esp.cluster;

public interface UserService {
    User addUser(String name, char[] password);
}
