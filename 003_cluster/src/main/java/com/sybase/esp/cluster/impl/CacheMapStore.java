/*
 * Backs the cluster's Hazelcast maps of data services, workspaces, applications and application
 * runtimes with persistent storage. The storage is either one file per entry under a cache
 * directory or byte rows kept through a database manager. initialize picks the backend from the
 * node configuration and builds one CacheInfoStore per enabled kind, all sharing the same Store.
 * start must follow: it keeps the Hazelcast instance, rebuilds the database manager if
 * deinitialize dropped it, prepares the store and rebuilds name sets from the loaded maps. Each
 * CacheInfoStore turns its typed keys into strings and passes loads, stores and deletes to the
 * shared Store, which files them under the kind's numeric type, 1 to 4.
 */
package com.sybase.esp.cluster.impl;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MapLoaderLifecycleSupport;
import com.hazelcast.core.MapStore;
import com.hazelcast.nio.DataSerializable;
import com.sybase.esp.cluster.config.Config;
import com.sybase.esp.cluster.i18n.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Cache MapStore persists the cluster cache maps to disk or to a database
 */
public class CacheMapStore {
    private static Logger LOGGER = Logger.getLogger(CacheMapStore.class);

    /**
     * Subdirectory names under the cache root, one per stored kind. The legacy runtime name is
     * only read by migration, which empties it into the current runtime directory.
     */
    private static String s_dataservicesDirectory = "cache.dataservices";
    private static String s_workspacesDirectory = "cache.workspaces";
    private static String s_applicationsDirectory = "cache.applications";
    private static String s_applicationRuntimesDirectory = "cache.applicationruntimes";
    private static String s_applicationRuntimesDirectoryLegacy = "cache.application_runtimes";

    private HazelcastInstance m_hazelcast;

    private DataServicesStore m_dataservices = null;
    private WorkspacesStore m_workspaces = null;
    private ApplicationsStore m_applications = null;
    private ApplicationRuntimesStore m_applicationRuntimes = null;
    /**
     * Shared backend handed to every CacheInfoStore built in initialize. deinitialize keeps this
     * reference, so a later start reuses the same object.
     */
    private Store m_store = null;
    /**
     * Set only on the database path, where start needs the node configuration to build a new
     * database manager after a shutdown.
     */
    private Node m_node = null;

    protected CacheMapStore() {}

    /**
     * Chooses the backend and builds the per-kind stores. It returns false, with no stores built,
     * when the JDBC path has no connection factory or the resolved type is neither JDBC nor
     * DIRECTORY. It must succeed before start, which dereferences m_store and m_workspaces.
     */
    protected boolean initialize(Node node)
    {
        boolean hasWorkspaces = true; // MapStore used when limited persistence is false or true

        boolean hasDataServices = true;
        // Data services are dropped only when limited persistence is on and data service
        // persistence is off. For example, limited=true with the flag off gives no data service
        // store, while limited=false keeps the store whatever the flag says.
        if (node.getConfig().m_hazelcastConfig.m_limitedPersistence &&
            (! node.getConfig().m_hazelcastConfig.m_dataservicePersistenceEnabled))
            hasDataServices = false;

        boolean hasApplications = true;
        // Same rule as data services. One switch covers both the application store and the runtime
        // store.
        if (node.getConfig().m_hazelcastConfig.m_limitedPersistence &&
            (! node.getConfig().m_hazelcastConfig.m_applicationPersistenceEnabled))
            hasApplications = false;

        Config.PersistenceType persistenceType = node.getConfig().m_hazelcastConfig.m_persistenceType;
        // if config db available and type eq configdb then override the persistence type to use db
        if (persistenceType == Config.PersistenceType.CONFIG)
        {
            // CONFIG resolves to JDBC when a config database manager exists and to DIRECTORY
            // otherwise, so the checks below only ever see a resolved type.
            if (node.getConfig().m_configDatabaseManager == null)
                persistenceType = Config.PersistenceType.DIRECTORY;
            else
                persistenceType = Config.PersistenceType.JDBC;
        }

        // create the cache root
        if (persistenceType == Config.PersistenceType.JDBC)
        {
            if (node.getConfig().m_databaseConnectionFactory == null) {
                return false;
            }

            // The manager built here is shut down by DbStore.deinitialize and rebuilt with the
            // same arguments in start.
            CacheDatabaseManager db = new CacheDatabaseManager(5, node.getConfig().m_databaseConnectionFactory);
            m_store = new DbStore(db);
            m_node = node;
        }
        else if (persistenceType== Config.PersistenceType.DIRECTORY)
        {
            // The root is the persistence directory plus cache/<name>. For example, name node1
            // gives <persistenceDirectory>/cache/node1, under which each kind gets its own
            // subdirectory.
            String name2 = "cache/" + node.getConfig().m_hazelcastConfig.m_name;
            File file = new File(node.getConfig().m_hazelcastConfig.m_persistenceDirectory, name2);
            // No directory is created here; FileStore.initialize makes them when start runs.
            m_store = new FileStore(file, hasWorkspaces, hasDataServices, hasApplications);
        } else {
            return false;
        }

        // determine the caches types to use
        if (hasWorkspaces)
            m_workspaces = new WorkspacesStore(m_store);
        if (hasDataServices)
            m_dataservices = new DataServicesStore(m_store);
        // Applications and their runtimes are enabled together, so either both stores exist or
        // neither does.
        if (hasApplications) {
            m_applications = new ApplicationsStore(m_store);
            m_applicationRuntimes = new ApplicationRuntimesStore(m_store);
        }

        return true;
    }

    /**
     * Safe to call twice. The store is kept, so that start() can initialize it again when a
     * stopped node is started anew.
     */
    protected void deinitialize()
    {
        // The null check covers an initialize that returned false before any store was chosen.
        if (m_store != null) {
            m_store.deinitialize();
        }
    }

    protected boolean start(HazelcastInstance instance)
    {
        m_hazelcast = instance;

        // After deinitialize the DbStore's manager is null, so a restart builds a fresh one from
        // the saved node config before the store is prepared.
        if (m_store instanceof DbStore && ((DbStore) m_store).m_db == null)
            ((DbStore) m_store).m_db = new CacheDatabaseManager(5, m_node.getConfig().m_databaseConnectionFactory);
        // The boolean result is not acted on. For files, a directory that could not be made stays
        // null in getDirectory, so loads for that kind return null and writes for it are skipped.
        m_store.initialize();

        //always available which is why persistence is really always on
        m_workspaces.start(m_hazelcast);

        // The data service and application stores are null when limited persistence turned them
        // off. The runtime store has no start step of its own.
        if (m_dataservices != null) {
            m_dataservices.start(m_hazelcast);
        }

        if (m_applications != null) {
            m_applications.start(m_hazelcast);
        }

        return true;
    }

    protected DataServicesStore getDataServicesStore() {
        return m_dataservices;
    }

    protected WorkspacesStore getWorkspacesStore() {
        return m_workspaces;
    }

    protected ApplicationsStore getApplicationsStore() {
        return m_applications;
    }

    protected ApplicationRuntimesStore getApplicationRuntimesStore() {
        return m_applicationRuntimes;
    }

    //
    // the storage abstraction
    //
    protected interface Store
    {
        /**
         * Each method receives the calling CacheInfoStore, so the backend can read its numeric
         * type and ask it for empty values. Keys arrive already converted to strings.
         */
        public boolean initialize();
        public void deinitialize();
        /**
         * Returns null when the entry is absent or cannot be read. store with a null definition
         * acts as delete.
         */
        public <_Class extends DataSerializable> _Class load(CacheInfoStore<?, _Class> store, String key);
        public <_Class extends DataSerializable> void store(CacheInfoStore<?, _Class> mapstore, String key, _Class definition);
        public <_Class extends DataSerializable> void delete(CacheInfoStore<?, _Class> store, String key);
        public <_Class extends DataSerializable> Set<String> keySet(CacheInfoStore<?, _Class> store);
    }

    //
    // Implements the file disk storage.
    //
    protected static class FileStore implements Store
    {
        /**
         * No constructor changes these flags, so initialize creates all four kind directories.
         */
        private boolean m_usingWorkspaces = true;
        private boolean m_usingDataServices = true;
        private boolean m_usingApplications = true;
        /**
         * Cache root. The kind directories below it stay null until initialize makes them.
         */
        private File m_directory;
        private File m_dataservicesDirectory;
        private File m_workspacesDirectory;
        private File m_applicationsDirectory;
        private File m_applicationRuntimesDirectory;

        public FileStore(File directory)
        {
            m_directory = directory;
        }

        public FileStore(File directory, boolean workspaces, boolean dataservices, boolean applications)
        {
            m_directory = directory;
        }

        /**
         * Creates each kind directory in turn and stops at the first one that cannot be made. It
         * then returns false and leaves the later directories null.
         */
        public boolean initialize()
        {
            if (m_usingDataServices) {
                m_dataservicesDirectory = mkdirs(s_dataservicesDirectory);
                if (m_dataservicesDirectory == null) {
                    return false;
                }
            }

            if (m_usingWorkspaces) {
                m_workspacesDirectory = mkdirs(s_workspacesDirectory);
                if (m_workspacesDirectory == null) {
                    return false;
                }
            }

            if (m_usingApplications) {
                m_applicationsDirectory = mkdirs(s_applicationsDirectory);
                if (m_applicationsDirectory == null) {
                    return false;
                }
                m_applicationRuntimesDirectory = mkdirs(s_applicationRuntimesDirectory);
                if (m_applicationRuntimesDirectory == null) {
                   return false;
                }
                // Runs only after the new runtime directory exists, because migration writes
                // converted files into it.
                migrateApplicationRuntimes();
            }

            return true;
        }

        public void deinitialize()
        {            
        }

        /**
         * Reads one entry from the file named by the key inside the kind's directory. A missing
         * file, an unknown type or a read error all yield null, which loadAll then skips.
         */
        public <_Class extends DataSerializable> _Class load(CacheInfoStore<?, _Class> store, String key)
        {
            File directory = getDirectory(store.getType());

            if (directory == null)
                return null;

            _Class value;
            InputStream stream = null;

            try
            {
                File file = new File(directory, key);

                stream = new FileInputStream(file);
                // The empty value comes from the CacheInfoStore, so each kind deserializes into
                // its own class. For example, a data service value also receives the Hazelcast
                // instance.
                value = (_Class)store.newValue();

                value.readData(new DataInputStream(stream));
            }
            catch (FileNotFoundException e)
            {
                value = null;
            }
            catch (IOException e)
            {
                value = null;
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        // ignored
                    }
                }
            }

            return value;
        }

        public <_Class extends DataSerializable> void store(CacheInfoStore<?, _Class> mapstore, String key, _Class definition)
        {
            // A null value means removal, so the entry's file is deleted instead of written.
            if (definition == null)
            {
                delete(mapstore, key);
                return;
            }

            File directory = getDirectory(mapstore.getType());

            if (directory == null)
                return;

            FileOutputStream stream = null;

            try
            {
                File file = new File(directory, key);

                // The channel is cut to zero length before writing, so the file holds only the
                // newly serialized value.
                file.createNewFile();
                stream = new FileOutputStream(file);

                stream.getChannel().truncate(0);

                definition.writeData(new DataOutputStream(stream));
            }
            catch (IOException e)
            {
                // Write failures are logged as warnings, with separate messages for I/O and other
                // errors. They are not rethrown, so callers never see an exception from a failed
                // write.
                Message._700446.warn(LOGGER, e, mapstore.getTypeName(), key);
            }
            catch (Exception e)
            {
                Message._700447.warn(LOGGER, e, mapstore.getTypeName(), key);
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        // ignored
                    }
                }
            }
        }

        /**
         * Deletes the file named by the key. The result of File.delete is not checked, so a
         * missing file is not treated as an error.
         */
        public <_Class extends DataSerializable> void delete(CacheInfoStore<?, _Class> mapstore, String key)
        {
            File directory = getDirectory(mapstore.getType());

            if (directory == null)
            {
                return;
            }

            File file = new File(directory, key);
            
            file.delete();
        }

        /**
         * Keys are the file names in the kind's directory, so each stored file counts as one key.
         * An unknown type gives an empty set.
         */
        public <_Class extends DataSerializable> Set<String> keySet(CacheInfoStore<?, _Class> store)
        {
            Set<String> keys = new HashSet<String>();

            File directory = getDirectory(store.getType());

            if (directory != null)
            {
                File[] files = directory.listFiles();

                if (files.length > 0)
                {
                    for (File file : files)
                    {
                        keys.add(file.getName());
                    }
                }
            }

            return keys;
        }

        /**
         * Maps the number returned by getType to its directory: 1 data services, 2 workspaces, 3
         * applications, 4 application runtimes. Any other number gives null, which callers treat
         * as nothing to read or write.
         */
        private File getDirectory(int type) {
            File directory = null;

            switch (type)
            {
            case 1:
                directory = m_dataservicesDirectory;
                break;

            case 2:
                directory = m_workspacesDirectory;
                break;

            case 3:
                directory = m_applicationsDirectory;
                break;

            case 4:
                directory = m_applicationRuntimesDirectory;
                break;

            default:
                break;
            }
            return directory;
        }

        /**
         * Returns the named subdirectory under the root, making it if needed. It returns null when
         * there is no root, or when the directory still does not exist after mkdirs. The second
         * exists check accepts a directory that appeared while mkdirs was failing.
         */
        private File mkdirs(String name)
        {
            if (m_directory == null)
                return null;

            File directory = new File(m_directory, name);
            
            if (! directory.exists())
            {
                if (!directory.mkdirs()) {
                    if (! directory.exists()) {
                        Message._700151.fatal(LOGGER, name);
                        return null;
                    }
                }
            }
            
            return directory;
        }

        /**
         * Moves each file of the legacy runtime directory into the current one. If a file of the
         * same name already exists, the legacy copy is just deleted. Otherwise the legacy object
         * is read, wrapped in a CacheInfoApplicationRuntime and written in DataSerializable form.
         * Any exception skips the delete, so the legacy file stays.
         */
        private void migrateApplicationRuntimes() {
            File legacyDir = new File(m_directory, s_applicationRuntimesDirectoryLegacy);
            if (legacyDir.exists() && legacyDir.isDirectory()) {
                File[] files = legacyDir.listFiles();
                if (files.length > 0) {
                    for (File legacyFile : files) {
                        File newFile = new File(m_applicationRuntimesDirectory, legacyFile.getName());
                        if (newFile.exists() && newFile.isFile()) {
                            legacyFile.delete();
                        } else {
                            InputStream input = null;
                            ObjectInputStream objInputStream = null;
                            FileOutputStream output = null;
                            try {
                                input = new FileInputStream(legacyFile);
                                objInputStream = new ObjectInputStream(input );
                                // Each legacy file holds one Java-serialized object, which becomes
                                // the runtime of the new wrapper unchanged.
                                Object runtime = objInputStream.readObject();
                                CacheInfoApplicationRuntime cacheInfo = new CacheInfoApplicationRuntime();
                                cacheInfo.setRuntime(runtime);

                                newFile.createNewFile();
                                output = new FileOutputStream(newFile);
                                output.getChannel().truncate(0);
                                cacheInfo.writeData(new DataOutputStream(output));
                                // The legacy file is removed only after the new file has been
                                // written.
                                legacyFile.delete();
                            } catch (FileNotFoundException ignore) {
                            } catch (IOException ignore) {
                            } catch (ClassNotFoundException ignore) {
                            } finally {
                                if (objInputStream != null) {
                                    try {
                                        objInputStream.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                                if (output != null) {
                                    try {
                                        output.close();
                                    } catch (IOException ignore) {
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    //
    // Implements the database storage.
    //
    protected static class DbStore implements Store
    {
        /**
         * Set to null by deinitialize. CacheMapStore.start reads this field and replaces it
         * directly.
         */
        private CacheDatabaseManager m_db;

        public DbStore(CacheDatabaseManager db)
        {
           m_db = db;
        }

        /**
         * Nothing to prepare here: the manager is built either by the constructor or by
         * CacheMapStore.start.
         */
        public boolean initialize()
        {
            return true;
        }

        @Override
        public void deinitialize()
        {
            // Shutting down and then dropping the manager makes a second deinitialize do nothing.
            if (m_db != null)
            {
                m_db.shutdown();
                m_db = null;
            }
        }

        /**
         * Fetches the bytes stored under the key and numeric type, then deserializes them into a
         * fresh value from the CacheInfoStore. Null or empty bytes, I/O errors and database errors
         * all give null.
         */
        @SuppressWarnings("unchecked")
        public <_Class extends DataSerializable> _Class load(CacheInfoStore<?, _Class> store, String key)
        {
            try
            {
                byte[] data = m_db.load(key, store.getType());

                if (data == null || data.length < 1)
                {
                    return null;
                }

                ByteArrayInputStream stream = new ByteArrayInputStream(data);

                _Class value = (_Class)store.newValue();

                value.readData(new DataInputStream(stream));

                return value;
            }
            catch (IOException e)
            {
                return null;
            }
            catch (DatabaseException e)
            {
                return null;
            }
        }

        /**
         * Serializes the value into memory and stores the bytes under the key and type; the two
         * empty strings are passed to the manager as they are. A null definition becomes a delete.
         */
        public <_Class extends DataSerializable> void store(CacheInfoStore<?, _Class> store, String key, _Class definition)
        {
            if (definition == null)
            {
                delete(store, key);
            }
            else
            {
                try
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    definition.writeData(new DataOutputStream(stream));

                    m_db.store(key, store.getType(), stream.toByteArray(), "", "");
                }
                catch (IOException e)
                {
                    // Failures are logged as warnings, with a separate message for I/O, database
                    // and other errors, and nothing is rethrown.
                    Message._700443.warn(LOGGER, e, store.getTypeName(), key);
                }
                catch (DatabaseException e)
                {
                    Message._700444.warn(LOGGER, e, store.getTypeName(), key);
                }
                catch (Exception e)
                {
                    Message._700445.warn(LOGGER, e, store.getTypeName(), key);
                }
            }
        }

        /**
         * Database errors are printed rather than thrown, so a failed delete leaves the row in
         * place and the caller carries on.
         */
        public <_Class extends DataSerializable> void delete(CacheInfoStore<?, _Class> store, String key)
        {
            try
            {
                m_db.delete(key, store.getType(), "", "");
            }
            catch (DatabaseException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * A database error gives an empty key set, so loadAllKeys preloads nothing for that kind.
         */
        public <_Class extends DataSerializable> Set<String> keySet(CacheInfoStore<?, _Class> mapstore)
        {
            try
            {
                return m_db.keySet(mapstore.getType());
            }
            catch (DatabaseException e)
            {
                e.printStackTrace();

                return new HashSet<>();
            }
        }
    }

    /**
     * Hazelcast MapStore adapter shared by every kind. Subclasses supply key conversion to and
     * from strings, the numeric type, a name for log messages and empty values. This class
     * forwards each call to the shared Store. Bulk calls loop over the single-key ones, so each
     * entry is handled on its own.
     */
    protected abstract static class CacheInfoStore<_Key, _Class extends DataSerializable> implements MapLoaderLifecycleSupport, MapStore<_Key, _Class>
    {
        /**
         * Set in init and used only in trace messages.
         */
        private String m_mapName;
        private Store m_store;

        public CacheInfoStore(Store store)
        {
            m_store = store;
        }

        public abstract String keyToString(_Key key);
        public abstract _Key keyFromString(String key);
        public abstract int getType();
        public abstract String getTypeName();
        public abstract _Class newValue();

        @Override
        public void init(HazelcastInstance hazelcastInstance, Properties properties, String mapName)
        {
            m_mapName = mapName;

            Message._700210.trace(LOGGER, m_mapName);
        }

        @Override
        public void destroy()
        {
            Message._700211.trace(LOGGER, m_mapName);
        }

        /**
         * The key's string form is the file name or database key, so keyToString and keyFromString
         * must be inverses for entries to round-trip.
         */
        @Override
        public _Class load(_Key key)
        {
            return (_Class)m_store.load(this, keyToString(key));
        }

        /**
         * Keys with no stored value are left out of the result rather than mapped to null.
         */
        @Override
        public Map<_Key, _Class> loadAll(Collection<_Key> keys)
        {
            Map<_Key, _Class> values = new HashMap<>();

            for (_Key key : keys)
            {
                _Class value = load(key);

                if (value != null)
                {
                    values.put(key, value);
                }
            }

            return values;
        }

        /**
         * Turns the stored string keys back into typed keys. Strings that convert to equal keys
         * collapse into one set entry.
         */
        @Override
        public Set<_Key> loadAllKeys()
        {
            Set<String> keys = m_store.keySet(this);
            Set<_Key> names = new HashSet<_Key>();;

            for (String key : keys)
            {
                names.add(keyFromString(key));
            }

            return names;
        }

        @Override
        public void delete(_Key key)
        {
            m_store.delete(this, keyToString(key));
        }

        @Override
        public void deleteAll(Collection<_Key> keys)
        {
            for (_Key key : keys)
            {
                delete(key);
            }
        }

        @Override
        public void store(_Key key, _Class value)
        {
            // A null value reaches the backend unchanged, and the backend deletes the entry.
            m_store.store(this, keyToString(key), value);
        }

        @Override
        public void storeAll(Map<_Key, _Class> values)
        {
            for (Map.Entry<_Key, _Class> entry : values.entrySet())
            {
                store(entry.getKey(), entry.getValue());
            }
        }

    }
    
    /**
     * Persists data services as type 1, keyed by name. Each value created here is given the
     * Hazelcast instance saved by start.
     */
    protected static class DataServicesStore extends CacheInfoStore<String, CacheInfoDataService>
    {
        private HazelcastInstance m_hazelcast;

        public DataServicesStore(CacheMapStore.Store store)
        {
            super(store);
        }

        /**
         * Called from CacheMapStore.start. Reads every entry of the data service map and adds each
         * service that has a workspace to that workspace's name set. For example, service S in
         * workspace W joins the set DataServiceNamesByWorkspace.W.
         */
        private void start(HazelcastInstance hazelcast)
        {
            Message._700209.debug(LOGGER);

            // save the instance used to create the map
            m_hazelcast = hazelcast;

            Map<String, CacheInfoDataService> map = m_hazelcast.getMap("DataServiceByName");

            for (Map.Entry<String, CacheInfoDataService>entry : map.entrySet())
            {
                CacheInfoDataService cacheInfo = entry.getValue();
                if (cacheInfo.getWorkspace() != null) {
                    Set<String> set = m_hazelcast.getSet("DataServiceNamesByWorkspace." + cacheInfo.getWorkspace());
                    set.add(cacheInfo.getName());
                }
            }
        }

        @Override
        public String keyToString(String key)
        {
            return key;
        }

        @Override
        public String keyFromString(String key)
        {
            return key;
        }

        @Override
        public int getType()
        {
            return 1;
        }

        @Override
        public String getTypeName()
        {
            return "DataService";
        }

        /**
         * m_hazelcast is set only by start, so values created before start get a null instance.
         */
        @Override
        public CacheInfoDataService newValue()
        {
            CacheInfoDataService value = new CacheInfoDataService();
            
            value.setHazelcastInstance(m_hazelcast);
            
            return value;
        }
    }

    /**
     * Persists workspaces as type 2, keyed by name; values are created with no extra setup.
     */
    protected static class WorkspacesStore extends CacheInfoStore<String, CacheInfoWorkspace>
    {
        private HazelcastInstance m_hazelcast;

        public WorkspacesStore(CacheMapStore.Store store)
        {
            super(store);
        }

        private void start(HazelcastInstance hazelcast)
        {
            Message._700152.debug(LOGGER);

            // save the instance used to create the map
            m_hazelcast = hazelcast;
            // The returned map is not kept; only the call itself is made here.
            m_hazelcast.getMap("WorkspacesByNames");
        }

        @Override
        public String keyToString(String key)
        {
            return key;
        }

        @Override
        public String keyFromString(String key)
        {
            return key;
        }

        @Override
        public int getType()
        {
            return 2;
        }

        @Override
        public String getTypeName()
        {
            return "Workspace";
        }

        @Override
        public CacheInfoWorkspace newValue()
        {
            return new CacheInfoWorkspace();
        }
    }

    /**
     * Persists applications as type 3, keyed by the same string as the map
     * ApplicationsByWorkspaceAndName.
     */
    protected static class ApplicationsStore extends CacheInfoStore<String, CacheInfoApplication>
    {
        private HazelcastInstance m_hazelcast;
        
        public ApplicationsStore(Store store)
        {
            super(store);
        }

        /**
         * Called from CacheMapStore.start. Writes each application back with put after its
         * instances are reset, then adds its name to the name set of its workspace. For example,
         * application A in workspace W joins ApplicationNamesByWorkspace.W.
         */
        private void start(HazelcastInstance hazelcast)
        {
            Message._700156.debug(LOGGER);

            // save the instance used to create the map
            m_hazelcast = hazelcast;

            Map<String, CacheInfoApplication> map = m_hazelcast.getMap("ApplicationsByWorkspaceAndName");
            // The runtimes map is fetched but not read in this method.
            Map<Id, CacheInfoApplicationRuntime> runtimes = m_hazelcast.getMap("ApplicationRuntimes");

            for (Map.Entry<String, CacheInfoApplication> entry :  map.entrySet())
            {
                String key = entry.getKey();
                CacheInfoApplication app = entry.getValue();
                // persisted instances come back stopped, with a new id and no failures
                for (int i = 0; i < app.getInstanceCount(); i++) {
                    app.getInstance(i).setCurrentStatus("stopped");
                    app.getInstance(i).setId(new Id());
                    app.getInstance(i).setFailures(null);
                }

                map.put(key, app);
                Set<String> appNames = m_hazelcast.getSet("ApplicationNamesByWorkspace." + app.getWorkspace());
                appNames.add(app.getName());
            }
        }

        @Override
        public String keyToString(String key)
        {
            return key;
        }

        @Override
        public String keyFromString(String key)
        {
            return key;
        }

        @Override
        public int getType()
        {
            return 3;
        }

        @Override
        public String getTypeName()
        {
            return "Application";
        }

        @Override
        public CacheInfoApplication newValue()
        {
            return new CacheInfoApplication();
        }
    }
    
    /**
     * Persists application runtimes as type 4. Keys are Ids, stored in their string form and
     * parsed back with Id.fromString.
     */
    protected static class ApplicationRuntimesStore extends CacheInfoStore<Id, CacheInfoApplicationRuntime>
    {
        public ApplicationRuntimesStore(Store store)
        {
            super(store);
        }

        @Override
        public String keyToString(Id key)
        {
            return key.toString();
        }

        @Override
        public Id keyFromString(String key)
        {
            return Id.fromString(key);
        }

        @Override
        public int getType()
        {
            return 4;
        }

        @Override
        public String getTypeName()
        {
            return "ApplicationRuntime";
        }

        @Override
        public CacheInfoApplicationRuntime newValue()
        {
            return new CacheInfoApplicationRuntime();
        }
    }
}
