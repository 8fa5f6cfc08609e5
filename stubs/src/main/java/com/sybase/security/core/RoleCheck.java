/*
 * Stand-in for the outside security framework's (CSI) RoleCheck, which can't be had here.
 * Implemented by a principal that holds roles (groups) rather than naming the user.
 */
package com.sybase.security.core;

public interface RoleCheck
{
  boolean checkRole(String role);
}
