package com.sybase.esp.util.recorder;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.SDK;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.util.recorder.impl.RecorderFileImpl;
import com.sybase.esp.util.recorder.impl.RecorderImpl;
import com.sybase.esp.util.recorder.impl.RecorderObserverImpl;
import com.sybase.esp.util.recorder.impl.RecorderSubscriptionThread;

import java.nio.ByteOrder;
import java.util.Collection;

/**
 * This class provides the core functionality for a Recorder program. 
 * 
 **/
public abstract class Recorder
{
    //
    // Attributes
    protected String              m_recordName;
    /**
     * Connection settings are only stored here; init() in the implementation is expected to use
     * them.
     */
    protected String              m_host;
    protected int                 m_port;
    protected String              m_user;
    protected String              m_password;
    
    protected boolean             m_encrypt;
    protected boolean             m_rsa;
    protected boolean             m_subBase;
    protected String              m_workspace       = null;
    protected String              m_project         = null;
    protected String              m_keystore        = null;
    protected String              m_keystorePassword = null;
    
    protected String              m_fileName;
    protected long                m_maxNumRecords;
    protected boolean             m_isCluster       = false;
    protected Project             m_sdkProject;
    /**
     * One SDK instance shared by every recorder in the process.
     */
    protected static final SDK      s_sdk              = SDK.getInstance();
    /**
     * Tracks whether start() has run so stop() and close() can act accordingly.
     */
    protected boolean             m_isStarted       = false;
    /**
     * Kept as the caller's collection, so later changes by the caller are visible to the recorder.
     */
    protected Collection<String>              m_streamNames;
    protected RecorderObserverImpl m_observer;
    protected RecorderFileImpl    m_recfptr         = null;
    protected RecorderSubscriptionThread m_subThread = null;
    protected ByteOrder           m_byteOrder;
    
    protected Credentials         m_sdkCreds;
    protected Uri                 m_sdkUri;
    
    /**
     * Creates a recorder instance.
     * 
     * @return The newly created recorder instance.
     */
    
    public static Recorder createRecorder() {
        // RecorderImpl is currently the only implementation returned by this factory.
        return new RecorderImpl();
    }

    
    /**
     * Returns the name of the recorder.
     * 
     * @return The recorder name.
     */
    public String getName()
    {
        return m_recordName;
    }

    /**
     * Sets a unique name for the recorder.
     * 
     * @param recordName Recorder name
     */
    public void setName(String recordName)
    {
        m_recordName = recordName;
    }
    
    /**
     * Sets the SDK credentials.
     */
    public void setSdkCreds(Credentials sdkCreds)
    {
        m_sdkCreds = sdkCreds;
    }
    
    /**
     * Sets the SDK Uri of the recorder.
     */
    public void setSdkUri(Uri sdkUri)
    {
        m_sdkUri = sdkUri;
    }

    /**
     * Sets the target host where the input stream is being published from.
     * 
     * @param host Host name.
     */
    public void setHost(String host)
    {
        m_host = host;
    }

    /**
     * Sets the port number of the target host.
     * 
     * @param port Port number.
     */
    public void setPort(int port)
    {
        m_port = port;
    }

    /** 
     * Sets the authentication user name.
     * 
     * @param user User name.
     */
    public void setUser(String user)
    {
        m_user = user;
    }    

    /** 
     * Sets the authentication password.
     * 
     * @param password Password.
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    /** 
     * Sets if the underlying SDK uses SSL encryption for connection.
     * 
     * @param encrypt SSL Flag.
     */    
    public void setSSL(boolean encrypt)
    {
        m_encrypt = encrypt;
    }    

    /** 
     * Sets if the underlying SDK uses RSA Signing.
     * 
     * @param rsa RSA Flag.
     */        
    public void setRsa(boolean rsa)
    {
        m_rsa = rsa;
    }

    /** 
     * Sets if the underlying SDK uses subscription base delta.
     * 
     * @param subBase Subscription base flag.
     */
    public void setSubBase(boolean subBase)
    {
        m_subBase = subBase;
    }    


    /**
     * Sets the workspace of the project.
     * 
     * @param workspace Workspace path.
     */    
    public void setWorkSpace(String workspace)
    {
        m_workspace = workspace;
    }    
    
    
    /**
     * Sets the name of the project.
     * 
     * @param project Project name.
     */    
    public void setProject(String project)
    {
        m_project = project;
    }    

    
    /**
     * Sets the path of the key store.
     * 
     * @param keystore Key store path.
     */    
    public void setKeystore(String keystore)
    {
        m_keystore = keystore;
    }    
    
    
    /**
     * Sets the password of the key store.
     * 
     * @param keystorePassword Key store password.
     */    
    public void setKeystorePassword(String keystorePassword)
    {
        m_keystorePassword = keystorePassword;
    }    

    
    /**
     * Sets the path to the record file.
     * 
     * @param fileName Record file path.
     */
    public void setFileName(String fileName)
    {
        m_fileName = fileName;
    }

    
    /**
     * Sets a collection of the stream names to be recorded.
     * 
     * @param streamNames Collection of stream names.
     */
    public void setStreamNames(Collection<String> streamNames)
    {
        // Set before init() so the subscription covers these streams.
        m_streamNames = streamNames;
    }

    /**
     * Determines the number of records the file can hold.
     * 
     * @param maxNumRecords Number of records.
     */    
    public void setMaxNumRecords(long maxNumRecords)
    {
        // In the example, 0 is passed by default when no limit is wanted.
        m_maxNumRecords = maxNumRecords;
    } 

    /**
     * Initializes the recorder.
     * @return true if successful
     */
    public abstract boolean init();

    
    /**
     * Starts the recording.
     * @return 0 if successful, otherwise an error code.
     */
    public abstract int start();

    
    /**
     * Returns the number of records currently written.
     * @return Number of records written to the file.
     */
    public abstract long getRecordCount();

    
    /**
     * Stops the recording.
     * @return 0 if successful, otherwise an error code.
     */
    public abstract int stop();

    
    /**
     * Closes the recorder and releases its resources.
     * @return the result of closing the recorder.
     */
    public abstract boolean close();
}
