/*
 * Declares an abstract contract for a versioned configuration store, plus two read-only history
 * records. A subclass stores a Config and returns a long, loads by a long or with no argument,
 * deploys a chosen version and reports the deployed one, and every operation can throw
 * ConfigException.
 */
package com.sybase.esp.cluster.config;

public abstract class ConfigManager
{
  /**
   * One history row for a change between versions: the id before and the id after, a long
   * timestamp, and the user and comment given. All values are set in the constructor and only
   * getters are exposed.
   */
  public static class ConfigVersionHistoryEntry
  {
    public ConfigVersionHistoryEntry(long oldId, long newId, long timestamp, String user, String comment)
    {
      m_oldVersionId = oldId;
      m_newVersionId = newId;
      m_timestamp = timestamp;
      m_user = user;
      m_comment = comment;
    }
    
    public long getOldVersionId() { return m_oldVersionId; }
    public long getNewVersionId() { return m_newVersionId; }
    public long getTimestamp() { return m_timestamp; }
    public String getUser() { return m_user; }
    public String getComment() { return m_comment; }

    private long m_oldVersionId;
    private long m_newVersionId;
    private long m_timestamp;
    private String m_user;
    private String m_comment;
  }
  
  /**
   * Single-version form of the row above, with one id in place of the old and new pair.
   */
  public static class ConfigHistoryEntry
  {
    public ConfigHistoryEntry(long id, long timestamp, String user, String comment)
    {
      m_versionId = id;
      m_timestamp = timestamp;
      m_user = user;
      m_comment = comment;
    }
    
    public long getVersionId() { return m_versionId; }
    public long getTimestamp() { return m_timestamp; }
    public String getUser() { return m_user; }
    public String getComment() { return m_comment; }

    private long m_versionId;
    private long m_timestamp;
    private String m_user;
    private String m_comment;
  }
  
  public abstract long store(Config config, String user, String comment) throws ConfigException;
  public abstract Config load(long versionId) throws ConfigException;
  public abstract Config load() throws ConfigException;
  /**
   * Reports its outcome as a boolean, separately from the ConfigException it may throw.
   */
  public abstract boolean deploy(long versionId, String user, String comment) throws ConfigException;
  public abstract long deployedVersion() throws ConfigException;
}
