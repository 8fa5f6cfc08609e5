/*
 * Exposes grant, revoke, role and permission-check operations on a policy database by borrowing a
 * PolicyDatabaseAccessor from a shared pool for each call. Every pooled operation follows the same
 * steps. It acquires an accessor, rejects a null one and forwards the call. It turns any exception
 * that is not already a PolicyException into one, and it hands the accessor back to the pool in a
 * finally block. The pool is built once in the constructor, is the only state an instance holds,
 * and is ended by shutdown. The hasPermission and getRoles overloads fill in arguments and funnel
 * into the pooled versions, and main with its test methods drives the API against a local
 * database.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.policy.Permission;
import com.sybase.esp.cluster.policy.Privilege;
import com.sybase.esp.cluster.policy.PrivilegeType;
import com.sybase.esp.cluster.policy.ResourceType;
import com.sybase.esp.cluster.policy.RolePermission;
import com.sybase.esp.cluster.policy.UserPermission;

import java.util.Iterator;
import java.util.List;

/**
 * All operations declare PolicyException except isAuthorizedxx and the static test methods, which
 * declare the broader Exception.
 */
public class PolicyDatabaseManager 
{
    /** The database pool */
    private DatabasePool<PolicyDatabaseAccessor>    m_pool;

    /**
     * Constructor
     * 
     * @param poolSize The number of connections in the pool.
     * @param factory  The DatabaseConnection factory
     */
    public PolicyDatabaseManager(int poolSize, DatabaseConnection.Factory factory)
    {
        // The connection factory is not used directly: it is wrapped in a
        // PolicyDatabaseAccessor.Factory so the pool builds accessors rather than bare
        // connections, and every test method below asks for a pool size of 1.
        m_pool = new DatabasePool<PolicyDatabaseAccessor>(poolSize, new PolicyDatabaseAccessor.Factory(factory));            
    }

    /**
     * shutdown
     *
     */
    public void shutdown()
    {
        // Shuts down the pool built by the constructor; the instance holds no other resource to
        // close.
        m_pool.shutdown();
    }

    /**
     * Grant permission directly to user
     * 
     * @param sess        The current CacheInfoSession
     * @param permission  The permission to be granted
     * @param grantee     The grantee
     * @param withPrivilege Whether grant with privilege option
     */
    public void grantPermissionToUser(CacheInfoSession sess, Permission permission, String grantee, boolean withPrivilege)
        throws PolicyException
    {
        // Declared outside the try and set to null so the finally block can see it; if acquire
        // throws or returns null, it is still null when it is passed to release.
        PolicyDatabaseAccessor accessor = null;
        try {
            // Borrowed for this single call; no accessor is kept in a field between calls, so the
            // pool decides which accessor each operation gets.
            accessor = m_pool.acquire();
            // A null accessor is reported as a PolicyException with a fixed message instead of
            // failing as a NullPointerException on the forwarding call.
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // The boolean option is handed down as an int flag: true becomes 1 and false becomes
            // 0.
            accessor.grantPermissionToUser(sess, permission, grantee, withPrivilege ? 1 : 0);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            // Runs on success and on every exception path, so the accessor goes back to the pool
            // even when the grant fails.
            m_pool.release(accessor);
        }
    }

    /**
     * Grant permission to role
     * 
     * @param sess        The current CacheInfoSession
     * @param permission  The permission to be granted
     * @param grantee     The grantee
     */
    public void grantPermissionToRole(CacheInfoSession sess, Permission permission, String grantee)
        throws PolicyException
    {
        // Same acquire, forward, wrap and release steps as grantPermissionToUser.
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Unlike the two user grants, a role grant has no with-privilege option; only the
            // session, permission and role name are passed.
            accessor.grantPermissionToRole(sess, permission, grantee);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * Grant role to user
     * 
     * @param sess        The current CacheInfoSession
     * @param role        The role to be granted 
     * @param grantee     The grantee
     * @param withPrivilege Whether grant with privilege option
     */
    public void grantRoleToUser(CacheInfoSession sess, String role, String grantee, boolean withPrivilege)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Same 1/0 flag conversion as grantPermissionToUser; in test1, member2 receives role2
            // with the option set and member1 receives role1 without it.
            accessor.grantRoleToUser(sess, role, grantee, withPrivilege ? 1 : 0);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * Revoke grant from user
     * 
     * @param sess        The current CacheInfoSession
     * @param permission  The permission
     * @param grantee     The grantee
     */
    public void revokePermissionFromUser(CacheInfoSession sess, Permission permission, String grantee)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Forwarded unchanged; the permission object identifies which grant to remove, and
            // nothing here checks that such a grant exists.
            accessor.revokePermissionFromUser(sess, permission, grantee);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * Revoke grant from role
     * 
     * @param sess       The current CacheInfoSession
     * @param permission The permission
     * @param role       The role
     */
    public void revokePermissionFromRole(CacheInfoSession sess, Permission permission, String role)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // The role name is passed in the grantee position of the accessor call, mirroring
            // revokePermissionFromUser.
            accessor.revokePermissionFromRole(sess, permission, role);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * Revoke role grant from grantee
     * 
     * @param sess        The current CacheInfoSession
     * @param role        The role to be revoked
     * @param grantee     The grantee
     */
    public void revokeRoleFromUser(CacheInfoSession sess, String role, String grantee)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Removes the membership of grantee in role; the role itself stays, and removeRole is
            // the separate call for that.
            accessor.revokeRoleFromUser(sess, role, grantee);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * addRole 
     * 
     * @param sess        The current CacheInfoSession
     * @param role        The role
     */
    public void addRole(CacheInfoSession sess, String role)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // In test1 both roles are added before any permission is granted to them or any user
            // is given them.
            accessor.addRole(sess, role);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * removeRole 
     * 
     * @param sess        The current CacheInfoSession
     * @param role        The role
     */
    public void removeRole(CacheInfoSession sess, String role)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Forwarded as is; what happens to the role's grants and memberships is left to the
            // accessor.
            accessor.removeRole(sess, role);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * getGrantsForUser 
     * 
     * @param sess        The current CacheInfoSession
     * @param grantee     The grantee
     */
    public List<UserPermission> getGrantsForUser(CacheInfoSession sess, String grantee)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // The accessor's list is returned directly, and the finally block still releases the
            // accessor after the return value is computed and before the caller receives it.
            return accessor.getGrantsForUser(sess, grantee);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * getGrantsForRole 
     * 
     * @param sess        The current CacheInfoSession
     * @param role        The role
     */
    public List<RolePermission> getGrantsForRole(CacheInfoSession sess, String role)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Same return-then-release order as getGrantsForUser, yielding RolePermission entries
            // instead of UserPermission ones.
            return accessor.getGrantsForRole(sess, role);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * getRoles 
     * 
     * @param sess        The current CacheInfoSession
     */
    public List<String> getRoles(CacheInfoSession sess)
        throws PolicyException
    {
        // Passes a null user to the two-argument overload, so both share one acquire and release
        // path; how a null user is treated is up to the accessor.
        return getRoles(sess, null);
    }

    /**
     * getRoles according to user 
     * 
     * @param sess        The current CacheInfoSession
     * @param user        The user
     */
    public List<String> getRoles(CacheInfoSession sess, String user)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // user may be null when reached from the one-argument overload and is forwarded
            // without a check.
            return accessor.getRoles(sess, user);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * getUsers 
     * 
     * @param sess        The current CacheInfoSession
     */
    public List<String> getUsers(CacheInfoSession sess)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Takes only the session; unlike getRoles there is no per-user filter argument.
            return accessor.getUsers(sess);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    /**
     * isAuthorized 
     * 
     * @param sess            The current CacheInfoSession
     * @param privilege       The privilege of this permission
     * @param privilegeType   The privilege type of this permission
     * @param resourceName    The resource name
     * @param checkOnParents  Whether check against all parent resources.
     */
    public boolean isAuthorizedxx(CacheInfoSession sess, String privilege, String privilegeType, String resourceName, boolean checkOnParents)
        throws Exception
    {
        // Declares throws Exception although it only forwards to hasPermission, which throws
        // PolicyException, so callers of this name must catch the broader type.
        return hasPermission(sess, privilege, privilegeType, resourceName, checkOnParents);
    }

    /**
     * hasPermission
     * 
     * @param sess            The current CacheInfoSession
     * @param privilege       The privilege
     * @param privilegeType   The privilegeType
     * @param resourceName    The name of the resource
     * @param checkOnParents  Whether check against all parent resources.
     */
    public boolean hasPermission(CacheInfoSession sess, String privilege, String privilegeType, String resourceName, boolean checkOnParents)
        throws PolicyException
    {
        // The privilegeType string is passed twice, once as the privilege type and again in the
        // resourceType position, so a check with privilege type X is made against resource type X.
        return hasPermission(sess, privilege, privilegeType, resourceName, privilegeType, checkOnParents);        
    }

    /**
     * hasPermission
     * 
     * @param sess            The current CacheInfoSession
     * @param privilege       The privilege
     * @param privilegeType   The privilegeType
     * @param resourceName    The name of the resource
     * @param resourceType    The type of the resource.
     * @param checkOnParents  Whether check against all parent resources.
     */
    public boolean hasPermission(CacheInfoSession sess, String privilege, String privilegeType, String resourceName, String resourceType, boolean checkOnParents)
        throws PolicyException
    {
        // Packs the four strings into a Permission in the order privilege, privilege type,
        // resource name and resource type, the same order the test methods use with the Privilege,
        // PrivilegeType and ResourceType constants.
        return hasPermission(sess, new Permission(privilege, privilegeType, resourceName, resourceType), checkOnParents);        
    }

    /**
     * hasPermission 
     * 
     * @param sess            The current CacheInfoSession
     * @param permission      The permission
     * @param checkOnParents  Whether check against all parent resources.
     */
    public boolean hasPermission(CacheInfoSession sess, Permission permission, boolean checkOnParents)
        throws PolicyException
    {
        PolicyDatabaseAccessor accessor = null;
        try {
            accessor = m_pool.acquire();
            if (accessor == null) {
                throw new PolicyException("Acquired null PolicyDatabaseAccessor");
            }
            // Every hasPermission overload ends here; checkOnParents is forwarded unchanged, and
            // the boolean result is returned before the finally block releases the accessor.
            return accessor.hasPermission(sess, permission, checkOnParents);
        } catch (PolicyException e) {
            throw e;
        } catch (Exception e) {
            throw new PolicyException(e);
        } finally {
            m_pool.release(accessor);
        }
    }

    public static void main(String[] args) throws Exception 
    {
      // main runs only test4 and passes its arguments through, although no test method reads them.
      test4(args);
    }

    public static void test1(String[] args) throws Exception 
    {
      // Builds a manager with a one-slot pool against a local database; every call below runs one
      // after another on this thread.
      PolicyDatabaseManager manager = new PolicyDatabaseManager(1, new DatabaseConnection.Factory("jdbc:sybase:Tds:localhost:2638", "DBA", "sql"));
      CacheInfoSession sess = new CacheInfoSession();

      String espAdmin = "adminuser";
      // The session acts as system user espadmin to grant the Admin system privilege, with a null
      // resource name, to adminuser before switching to that user.
      sess.setSystemUser("espadmin");
      manager.grantPermissionToUser(sess, new Permission(Privilege.Admin, PrivilegeType.System, null, ResourceType.System), espAdmin, false);

      // From here on the session's system user is adminuser, the account that has just received
      // Admin.
      sess.setSystemUser(espAdmin);
      
      //create roles
      manager.addRole(sess, "role1");
      // role2 gets only one stream grant below, while role1 gets three.
      manager.addRole(sess, "role2");

      //grant permissions to roles and roles to users
      sess.setUser("adminuser");
      // Resource names are slash paths, with one segment for a workspace, two for a project or
      // application, and three for a stream, matching the ResourceType passed with each.
      manager.grantPermissionToRole(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s1", ResourceType.Stream), "role1");
      manager.grantPermissionToRole(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s2", ResourceType.Stream), "role1");
      // member1 gets role1 without the privilege option and member2 gets role2 with it, so the two
      // memberships differ in that flag.
      manager.grantRoleToUser(sess, "role1", "member1", false);
      manager.grantRoleToUser(sess, "role2", "member2", true);
      
      //grant permissions to roles
      manager.grantPermissionToRole(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s3", ResourceType.Stream), "role1");
      manager.grantPermissionToRole(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s4", ResourceType.Stream), "role2");

      //grant permissions to users
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s1", ResourceType.Stream), "tester1", false);
      // tester2 to tester6 hold Read on Stream at widening scopes: project, application, a named
      // workspace, a workspace with a null name and the whole cluster.
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1", ResourceType.Project), "tester2", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1", ResourceType.Application), "tester3", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.Stream, "w1", ResourceType.Workspace), "tester4", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.Stream, null, ResourceType.Workspace), "tester5", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.Stream, null, ResourceType.Cluster), "tester6", false);

      // tester7 to tester12 repeat those six scopes with PrivilegeType.All in place of Stream.
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.All, "w1/p1/s1", ResourceType.Stream), "tester7", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.All, "w1/p1", ResourceType.Project), "tester8", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.All, "w1/p1", ResourceType.Application), "tester9", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.All, "w1", ResourceType.Workspace), "tester10", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.All, null, ResourceType.Workspace), "tester11", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.Read, PrivilegeType.All, null, ResourceType.Cluster), "tester12", false);

      // tester13 to tester18 repeat the six scopes with Privilege.All in place of Read.
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.Stream, "w1/p1/s1", ResourceType.Stream), "tester13", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.Stream, "w1/p1", ResourceType.Project), "tester14", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.Stream, "w1/p1", ResourceType.Application), "tester15", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.Stream, "w1", ResourceType.Workspace), "tester16", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.Stream, null, ResourceType.Workspace), "tester17", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.Stream, null, ResourceType.Cluster), "tester18", false);


      // tester19 to tester24 set both Privilege and PrivilegeType to All across the same six
      // scopes.
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.All, "w1/p1/s1", ResourceType.Stream), "tester19", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.All, "w1/p1", ResourceType.Project), "tester20", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.All, "w1/p1", ResourceType.Application), "tester21", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.All, "w1", ResourceType.Workspace), "tester22", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.All, null, ResourceType.Workspace), "tester23", false);
      manager.grantPermissionToUser(sess, new Permission(Privilege.All, PrivilegeType.All, null, ResourceType.Cluster), "tester24", false);
      // Printed only after all grants above have been made.
      System.out.println("policies set");

      //check permissions
      for (int i = 1; i <= 25; i++) {
         // The loop runs to 25 although grants stop at tester24, so tester25 has no grant from
         // this method at all.
         String grantee = "tester" + i;
         CacheInfoSession sessi = new CacheInfoSession();
         sessi.setUser(grantee);
         // Each tester is checked for Read on stream w1/p1/s2 with a null resource type and parent
         // checking on; the stream-level grants to tester1, tester7, tester13 and tester19 name
         // s1, not s2.
         boolean isAuthrized = manager.hasPermission(sessi, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s2", null), true);
         // The session object itself is printed, so this line shows whatever CacheInfoSession's
         // toString produces.
         System.out.println("isAuthorized=" + isAuthrized + " for grantee=" + sessi);
      }

      CacheInfoSession sessi = new CacheInfoSession();
      // member1 is given no direct grant in this method, so these four checks go through role1
      // membership: s1, s2 and s3 were granted to role1 and s4 only to role2.
      sessi.setUser("member1");
      boolean isAuthrized = manager.hasPermission(sessi, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s1", null), true);
      System.out.println("isAuthorized=" + isAuthrized + " for grantee=" + sessi);
      isAuthrized = manager.hasPermission(sessi, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s2", null), true);
      System.out.println("isAuthorized=" + isAuthrized + " for grantee=" + sessi);
      isAuthrized = manager.hasPermission(sessi, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s3", null), true);
      System.out.println("isAuthorized=" + isAuthrized + " for grantee=" + sessi);
      isAuthrized = manager.hasPermission(sessi, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s4", null), true);
      System.out.println("isAuthorized=" + isAuthrized + " for grantee=" + sessi);

      // The same session is reused by switching its user to member2, who holds role2 with the
      // privilege option.
      sessi.setUser("member2");
      isAuthrized = manager.hasPermission(sessi, new Permission(Privilege.Read, PrivilegeType.Stream, "w1/p1/s4", null), true);
      System.out.println("isAuthorized=" + isAuthrized + " for grantee=" + sessi);

      // Switches back to espadmin before the listings, which run only after every grant above.
      sess.setSystemUser("espadmin");
      //list all roles
      List<String> roles = manager.getRoles(sess);
      // The one-argument getRoles passes a null user, so this lists whatever the accessor returns
      // for no user.
      for (Iterator<String> iter = roles.iterator(); iter.hasNext();) {
         System.out.println("role=" + iter.next());
      }

      //get grants for role
      List<RolePermission> grants = manager.getGrantsForRole(sess, "role1");
      for (Iterator<RolePermission> iter = grants.iterator(); iter.hasNext();) {
         System.out.println("role1 grant=" + iter.next());
      }

      // role2 was granted only s4, after role2 had already been given to member2.
      grants = manager.getGrantsForRole(sess, "role2");
      for (Iterator<RolePermission> iter = grants.iterator(); iter.hasNext();) {
         System.out.println("role2 grant=" + iter.next());
      }

      //get grants for user
      List<UserPermission> ugrants = manager.getGrantsForUser(sess, "tester1");
      // tester1 has a direct grant while member1 and member2 were only given roles, so these three
      // listings set a direct grant beside role memberships.
      for (Iterator<UserPermission> iter = ugrants.iterator(); iter.hasNext();) {
         System.out.println("tester1 grant=" + iter.next());
      }

      ugrants = manager.getGrantsForUser(sess, "member1");
      for (Iterator<UserPermission> iter = ugrants.iterator(); iter.hasNext();) {
         System.out.println("member1 grant=" + iter.next());
      }

      ugrants = manager.getGrantsForUser(sess, "member2");
      for (Iterator<UserPermission> iter = ugrants.iterator(); iter.hasNext();) {
         System.out.println("member2 grant=" + iter.next());
      }
      System.out.println("done");
    }

    public static void test2(String[] args) throws Exception 
    {
      // Same one-slot manager as test1; the session is created with no user or system user set.
      PolicyDatabaseManager manager = new PolicyDatabaseManager(1, new DatabaseConnection.Factory("jdbc:sybase:Tds:localhost:2638", "DBA", "sql"));
      CacheInfoSession sessi = new CacheInfoSession();

      // Grants are made from a session with no user set; sybase5 receives All privileges of all
      // types on the cluster, with a null resource name.
      manager.grantPermissionToUser(sessi, new Permission(Privilege.All, PrivilegeType.All, null, ResourceType.Cluster), "sybase5", false);
      // sybase6 gets Add and Remove on workspace work1, plus Add and Remove of Application-type
      // privileges on a workspace with a null name.
      manager.grantPermissionToUser(sessi, new Permission(Privilege.Add, PrivilegeType.Workspace, "work1", ResourceType.Workspace), "sybase6", false);
      manager.grantPermissionToUser(sessi, new Permission(Privilege.Remove, PrivilegeType.Workspace, "work1", ResourceType.Workspace), "sybase6", false);
      manager.grantPermissionToUser(sessi, new Permission(Privilege.Add, PrivilegeType.Application, null, ResourceType.Workspace), "sybase6", false);
      manager.grantPermissionToUser(sessi, new Permission(Privilege.Remove, PrivilegeType.Application, null, ResourceType.Workspace), "sybase6", false);

      for (int i = 5; i <= 6; i++) {
         String grantee = "sybase" + i;
         CacheInfoSession sess = new CacheInfoSession();
         sess.setUser(grantee);
         // Both users are checked for Add on workspace work1 with a null resource type and parent
         // checking on.
         boolean isAuthrized = manager.hasPermission(sess, new Permission(Privilege.Add, PrivilegeType.Workspace, "work1", null), true);
         System.out.println("add work1 isAuthorized=" + isAuthrized + " for grantee=" + sess.getUser());
      }

      for (int i = 5; i <= 6; i++) {
         String grantee = "sybase" + i;
         CacheInfoSession sess = new CacheInfoSession();
         sess.setUser(grantee);
         // work2 appears in no grant made here; only sybase5's cluster grant and sybase6's
         // null-name workspace grants involve a resource other than work1.
         boolean isAuthrized = manager.hasPermission(sess, new Permission(Privilege.Add, PrivilegeType.Workspace, "work2", null), true);
         System.out.println("add work2 isAuthorized=" + isAuthrized + " for grantee=" + sess.getUser());
      }
    }

    public static void test3(String[] args) throws Exception 
    {
      // Makes no grants; every check relies on what the database already holds for sybase8.
      PolicyDatabaseManager manager = new PolicyDatabaseManager(1, new DatabaseConnection.Factory("jdbc:sybase:Tds:localhost:2638", "DBA", "sql"));
      CacheInfoSession sess = new CacheInfoSession();
     
      sess.setUser("sybase8"); 
      // sybase8 is checked for View on two named workspaces, w1 and w8, with the resource type
      // given explicitly.
      boolean isAuthrized = manager.hasPermission(sess, new Permission(Privilege.View, PrivilegeType.Workspace, "w1", ResourceType.Workspace), true);
      System.out.println("view w1 isAuthorized=" + isAuthrized + " for grantee=" + sess.getUser());

      isAuthrized = manager.hasPermission(sess, new Permission(Privilege.View, PrivilegeType.Workspace, "w8", ResourceType.Workspace), true);
      System.out.println("view w8 isAuthorized=" + isAuthrized + " for grantee=" + sess.getUser());

      isAuthrized = manager.hasPermission(sess, new Permission(Privilege.View, PrivilegeType.Cluster, null, ResourceType.Cluster), true);
      System.out.println("view cluster isAuthorized=" + isAuthrized + " for grantee=" + sess.getUser());
    
      // Repeats the cluster check with the same arguments, directly after the first one.
      isAuthrized = manager.hasPermission(sess, new Permission(Privilege.View, PrivilegeType.Cluster, null, ResourceType.Cluster), true);
      System.out.println("view cluster isAuthorized=" + isAuthrized + " for grantee=" + sess.getUser());
    }

    public static void test4(String[] args) throws Exception 
    {
      PolicyDatabaseManager manager = new PolicyDatabaseManager(1, new DatabaseConnection.Factory("jdbc:sybase:Tds:localhost:2638", "DBA", "sql"));
      // Unlike test1 to test3, every check here passes false for checkOnParents.
      CacheInfoSession sess = new CacheInfoSession();

      // Only sybase6 is checked, and no grants are made in this method.
      sess.setUser("sybase6"); 
      // The checks walk down one path: workspace w, then w/p as application and as project, then
      // the streams under w/p, and finally the cluster.
      Permission perm = new Permission(Privilege.View, PrivilegeType.Workspace, "w", ResourceType.Workspace);
      boolean isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      perm = new Permission(Privilege.View, PrivilegeType.Application, "w/p", ResourceType.Application);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      perm = new Permission(Privilege.View, PrivilegeType.Project, "w/p", ResourceType.Project);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      perm = new Permission(Privilege.View, PrivilegeType.Stream, "w/p/stream_2", ResourceType.Stream);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      // stream_1 and stream_2 are both checked for View; stream_2 is then checked for Read and
      // Write as well.
      perm = new Permission(Privilege.View, PrivilegeType.Stream, "w/p/stream_1", ResourceType.Stream);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      perm = new Permission(Privilege.Read, PrivilegeType.Stream, "w/p/stream_2", ResourceType.Stream);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      perm = new Permission(Privilege.Write, PrivilegeType.Stream, "w/p/stream_2", ResourceType.Stream);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());

      // Last, View on the cluster, with a null resource name.
      perm = new Permission(Privilege.View, PrivilegeType.Cluster, null, ResourceType.Cluster);
      isAuthrized = manager.hasPermission(sess, perm, false);
      System.out.println("isAuthorized=" 
                        + isAuthrized 
                        + " for grantee=" 
                        + sess.getUser()
                        + " for permission="
                        + perm.toString());
    }

}
