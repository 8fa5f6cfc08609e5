/*
 * Checks a user name and password against a Central Management Server through the Crystal
 * Enterprise SDK and, on success, records the user and the names of the user's direct groups as
 * principals. login opens an SDK session with the credentials and queries the InfoStore for the
 * user object. It then runs one query per group id to collect group objects and reads each group's
 * name. The session and the local credential copies are released in a finally block on every
 * outcome, so the session lasts only for the one login call. initialize reads the CMS address and
 * the authentication method from the options.
 */
package com.sybase.esp.cluster.security;

import com.crystaldecisions.celib.properties.IDHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;
import com.crystaldecisions.sdk.plugin.desktop.usergroup.IUserGroup;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.sybase.security.core.RoleCheck;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.BasicSecNamePrincipal;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * A JAAS LoginModule to authenticate credentials against a BOE Central Management Server The
 * login module adds 2 Principals to the Subject Principal Set, one for the user that is
 * authenticated, the other for the groups the user aligns to BOE / CMS
 */
public class BoeLoginModule extends AbstractLoginModule
{
    private static Logger LOGGER = Logger.getLogger(BoeLoginModule.class);

    /**
     * Set only after a successful SDK logon; getUser uses it to select the user object.
     */
    private String m_username;
    private String m_authenticationMethod;
    private String m_cmsUri;
    /**
     * Non-null only between logon and logoff within a single login call.
     */
    private IEnterpriseSession m_enterpriseSession;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
    {
        super.initialize(subject, callbackHandler, sharedState, options);

        // Defaults to secEnterprise when the option is absent; cmsUri has no default and is passed
        // to the SDK as null if unset.
        m_authenticationMethod = OptionMapHelper.getStringOption(options, "authenticationMethod", "secEnterprise");
        m_cmsUri = OptionMapHelper.getStringOption(options, "cmsUri", null);
    }

    @Override
    public boolean login() throws LoginException
    {
        try
        {
            // getUsername and getPassword come from AbstractLoginModule; a rejected SDK logon
            // surfaces here as a bare LoginException.
            logon(getUsername(), getPassword());

            List<String> groups = getGroups();

            // A user who authenticates but has no group with a readable name gets no principals,
            // and login returns _loginSuccess unchanged.
            if(groups != null && groups.size() > 0)
            {
                _loginSuccess = true;

                _addedPrincipalSet.add(new BoeUserPrincipal(m_username));

                // The group names are copied into a HashSet, so duplicate names collapse into one
                // role.
                _addedPrincipalSet.add(new BoeGroupPrincipal(new HashSet<String>(groups)));

                // Runs only on the success path, after both principals are added.
                storeSharedCredentials();
            }
            return _loginSuccess;
        }
        catch(LoginException e)
        {
            // LoginExceptions pass through unchanged; any other failure, including an SDKException
            // from the queries, is wrapped as an authentication-failure warning.
            throw e;
        }
        catch(Exception e)
        {
            throw new SecLoginExceptionAuthenticationFailureWarningImpl(e);
        }
        finally
        {
            // Runs on success, failure and exception alike: local credentials are cleared and the
            // CMS session is closed, so no SDK session outlives login.
            cleanupLocalCredentials();

            logoff();
        }
    }

    private void logon (String username, char[] password) throws LoginException
    {
        try
        {
            // The char[] password becomes a String for the SDK call. An SDKException is replaced
            // by a LoginException with no message or cause.
            m_enterpriseSession =
                CrystalEnterprise.getSessionMgr().logon (username, new String(password), m_cmsUri,
                                                         m_authenticationMethod);
            m_username = username;
        }
        catch (SDKException se)
        {
            throw new LoginException ();
        }
    }

    private void logoff()
    {
        if (m_enterpriseSession != null)
        {
            m_enterpriseSession.logoff();
            m_enterpriseSession = null;
        }
    }

    private IUser getUser()
            throws SDKException, LoginException
    {
        // Selects the id, name, full name and group ids of the User object named m_username.
        // Single quotes in the name are doubled, so O'Neil is sent as O''Neil, which keeps the
        // string literal intact.
        String query = "SELECT " +
                IDHelper.idToName(PropertyIDs.SI_ID) +
                "," +
                IDHelper.idToName(PropertyIDs.SI_NAME) +
                "," +
                IDHelper.idToName(PropertyIDs.SI_USERFULLNAME) +
                "," +
                IDHelper.idToName(PropertyIDs.SI_USERGROUPS) +
                " FROM CI_SYSTEMOBJECTS" +
                " WHERE " +
                IDHelper.idToName(PropertyIDs.SI_KIND) +
                "='" + "User" + "'" +
                " and " +
                IDHelper.idToName(PropertyIDs.SI_NAME) +
                "='" + m_username.replace("'", "''") + "'";

        IInfoObjects iObjs = ((IInfoStore)m_enterpriseSession.getService("InfoStore")).query(query);

        // With no match, login fails. With several matches, the assert fires only when assertions
        // are enabled; otherwise the first result is used.
        if(iObjs.size() < 1)
        {
            throw new LoginException();
        }
        assert(iObjs.size() == 1);

        return (IUser)iObjs.get(0);
    }

    /**
     * Puts every UserGroup with this id into groupsMap, keyed by its id. A repeated id just
     * overwrites its entry, and an unknown id adds nothing.
     */
    private void getGroup(int groupId, Map<Integer,IUserGroup> groupsMap)
            throws SDKException, LoginException
    {
        String query = "SELECT " +
                IDHelper.idToName(PropertyIDs.SI_NAME) +
                "," +
                IDHelper.idToName(PropertyIDs.SI_USERGROUPS) +
                " FROM CI_SYSTEMOBJECTS" +
                " WHERE " +
                IDHelper.idToName(PropertyIDs.SI_KIND) +
                "='" + "UserGroup" + "'" +
                " and " +
                IDHelper.idToName(PropertyIDs.SI_ID) +
                "='" + Integer.toString(groupId) + "'";

        IInfoObjects iObjs = ((IInfoStore)m_enterpriseSession.getService("InfoStore")).query(query);

        for(Iterator<?> it = iObjs.iterator(); it.hasNext();)
        {
            IUserGroup iGroup = (IUserGroup)it.next();
            groupsMap.put(iGroup.getID(), iGroup);
        }
    }

    private List<String> getGroups() throws SDKException, LoginException
    {
        IUser user = getUser();

        //build groups map
        Map<Integer,IUserGroup> groupsMap = new HashMap<Integer,IUserGroup>();

        // user.getGroups returns a raw set; the double cast treats its elements as Integer group
        // ids, each of which costs one InfoStore query.
        for (Integer groupId : (Set<Integer>)(Set)user.getGroups())
        {
            getGroup(groupId,groupsMap);
        }

        //lookup group names
        List<String> groupsList = new LinkedList<String>();
        // Groups without a name property are skipped, so the list can be shorter than the set of
        // group ids.
        for(Map.Entry<Integer, IUserGroup> e : groupsMap.entrySet())
        {
            IProperty p = e.getValue().properties().getProperty(PropertyIDs.SI_NAME);

            if (p != null)
            {
                String groupName = (String)p.getValue();
                groupsList.add(groupName);
            }
        }

        return groupsList;
    }

    /**
     * Principal for the user's group names that also answers role checks, with each group name
     * acting as a role.
     */
    static class BoeGroupPrincipal implements Principal, Serializable, RoleCheck
    {
        private static final long serialVersionUID = 1L;

        private final HashSet<String> m_list;
        /**
         * Colon-joined group names, built on the first getName call and cached from then on.
         */
        private String m_name;

        public BoeGroupPrincipal(Set<String> groups)
        {
            m_list = new HashSet<String>(groups);

            m_name = null;
        }

        @Override
        public String getName()
        {
            if(m_name == null)
            {
                // HashSet order is unspecified, so groups {a,b} may give the name a:b or b:a; once
                // cached, the name stays fixed for this instance.
                StringBuffer buffer = new StringBuffer();

                int i = 0;
                for(String group: m_list)
                {
                    if(i != 0)
                    {
                        buffer.append(":");
                    }
                    buffer.append(group);
                    i++;
                }
                m_name = buffer.toString();
            }
            return m_name;
        }

        public Set<String> getRoles()
        {
            // Returns a copy, so callers cannot change the principal's roles.
            return (Set<String>)m_list.clone();
        }

        public boolean checkRole(String role)
        {
            // A role matches only when it is exactly equal to a group name, case included.
            if(m_list.contains(role))
            {
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o)
        {
            if(!(o instanceof BoeGroupPrincipal))
            {
                return false;
            }
            BoeGroupPrincipal vgp = (BoeGroupPrincipal)o;

            // Equal when both hold the same set of group names, whatever their order.
            return vgp.getRoles().equals(m_list);
        }

        @Override
        public int hashCode()
        {
            // Hashes the joined name, which is built from the same group names that equals
            // compares.
            return getName().hashCode();
        }
    }

    /**
     * User principal carrying the authenticated name; its naming behaviour comes from
     * BasicSecNamePrincipal.
     */
    static class BoeUserPrincipal extends BasicSecNamePrincipal
    {
        private static final long serialVersionUID = 1L;

        protected BoeUserPrincipal(String userName)
        {
            super(userName);
        }
    }
}
