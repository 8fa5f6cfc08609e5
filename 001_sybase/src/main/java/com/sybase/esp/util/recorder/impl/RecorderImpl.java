/*
 * Drives a recording session against a project. init validates the settings inherited from
 * Recorder, builds the connection target and credentials, connects, and takes the byte order from
 * the deployment. start opens the output file, writes its header, gives the file to the observer
 * and launches the subscription thread; stop kills that thread and closes the file; close
 * disconnects the project. The calls must come in that order: start returns -1 until init has set
 * a project, and stop returns -682 unless start succeeded.
 */
package com.sybase.esp.util.recorder.impl;

import com.sybase.esp.sdk.Credentials;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.util.recorder.Recorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteOrder;

public class RecorderImpl
extends Recorder
{
	public RecorderImpl()
	{
		m_workspace = null;
		m_project   = null;
		m_host = null;
		m_port = -1;
		m_isCluster = false;
		m_sdkCreds = null;
		m_sdkUri   = null;
	}
	
	/**
	 * Chooses credentials from the settings. With RSA, a cluster uses a keystore file, and a
	 * single node treats m_password as the path of a private-key file. Otherwise both a user and a
	 * password are required. m_isCluster is set by the validation step, so calling this before
	 * init uses whatever cluster flag was last stored.
	 */
	public Credentials createCredentials() throws FileNotFoundException  {

		if (m_rsa)
		{
			Credentials.Type type = null;
			File pemFile, p12File;
			if (m_isCluster)
			{
				type = Credentials.Type.SERVER_RSA;
				p12File = new File(m_keystore);
				if (!p12File.exists())
					throw new FileNotFoundException(m_keystore);

				return new Credentials.Builder(type).setUser(m_user)
						.setKeystore(p12File, m_keystorePassword).create();
			}
			else
			{
				type = Credentials.Type.PROJECT_RSA;
				pemFile = new File(m_password);
				if (!pemFile.exists())
					throw new FileNotFoundException(m_password);

				return new Credentials.Builder(type).setUser(m_user)
						.setPrivateKeyFile(pemFile).create();
			}
		}

		else if (m_user != null && m_password != null)
		{
			Credentials c = new Credentials.Builder(
					Credentials.Type.USER_PASSWORD)
					.setUser(m_user)
					.setPassword(m_password)
					.create();
			return c;
		}
		else
		{
			throw new IllegalArgumentException("Invalid credentiails");
		}

	}
	
	public boolean init()
	{
		if (commonCreateRecorderValidation() != 0)
		{
			return false;
		}
		
		String observerName = m_recordName + "_observer";
		m_observer = new RecorderObserverImpl(observerName);
		
		try
		{
			if (m_isCluster)
			{
				// A cluster is reached through the URI built during validation, and a single node
				// by host and port.
				m_sdkProject = s_sdk.getProject(m_sdkUri, m_sdkCreds);
			}
			else
			{
				m_sdkProject = s_sdk.getProject(m_host, m_port, m_sdkCreds);
			}
			
			m_sdkProject.connect(60000);
			boolean isBigEndian = m_sdkProject.getCurrentDeployment().isBigEndian();
			// The recording file writes all its numbers in this order, which is taken from the
			// connected deployment.
			m_byteOrder = isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		} catch (Exception ex)
		{
			// Any failure while getting or connecting the project reports false, even though
			// m_sdkProject may already be set at that point.
			return false;
		}
		
		return true;
	}
	
	public synchronized int start()
	{
		int rc;
		
		if (m_isStarted)
		{
			return -681;
		}
		
		if (m_sdkProject != null)
		{
			m_recfptr = new RecorderFileImpl(
					m_sdkProject,
					m_streamNames,
					m_fileName,
					m_byteOrder,
					m_maxNumRecords);
			
			// If opening fails nothing is left open, but a header failure closes the file that was
			// just opened.
			if ((rc = m_recfptr.open()) != 0)
			{
				return rc;
			}
			
			if ((rc = m_recfptr.writeHeader()) != 0)
			{
				m_recfptr.close();
				return rc;
			}
			
			// The observer gets the file before the thread starts, so the first event already has
			// a file to be written to.
			m_observer.setRecorderFile(m_recfptr);

			m_subThread = new RecorderSubscriptionThread(
					m_sdkProject, 
					m_streamNames, 
					m_observer,
					m_subBase);
			
			m_subThread.start();
			
			m_isStarted = true;
			return 0;
		}
		else
		{
			return -1;
		}
	}
	
	public synchronized long getRecordCount()
	{
		if (m_recfptr != null)
		{
			return m_recfptr.getNumRecordsRecorded();
		}
		
		return 0;
	}
	
	public synchronized int stop()
	{
		if (m_isStarted == false)
		{
			return -682;
		}
		
		m_subThread.kill();
		
		// Give the subscription thread time to wind down before closing the file.
		try 
		{
			Thread.sleep(1000);
		} catch (Exception ex)
		{
		}
		
		// Rows that arrive after this close are refused by the file with -674 instead of being
		// written.
		m_recfptr.close();
		m_isStarted = false;
		return 0;			
	}
	
	public boolean close()
	{
		try
		{
			m_sdkProject.disconnect();
			m_sdkProject.close();
		} catch (Exception ex)
		{
			return false;
		}
		
		return true;
	}
	
	// Build SDK URI/endpoint and credentials.
	private int commonCreateRecorderValidation()
	{
		// If a URI was already supplied, this is a cluster configuration.
		if (m_sdkUri == null)
		{
			// If both workspace and project are specified, then this is a cluster configuration.
			if ((m_workspace != null) && (m_project != null))
			{	
				m_isCluster = true;
			}
			else
			{
				m_isCluster = false;
			}

			// Validate fields common to both, cluster, and single-node, configuration.
			if ((m_host == null) || (m_port <= 0)) {
				return -1;
			}

			// Build settings specific to cluster configuration.
			String esp_url 		    = "";
			if (m_isCluster) 
			{
				if (m_encrypt) 
				{
					esp_url = "esps://" + m_host + ":" + m_port + "/" + m_workspace + "/" + m_project;
				} else 
				{
					esp_url = "esp://" + m_host + ":" + m_port + "/" + m_workspace + "/" + m_project;
				}

				// Put together SDK Uri.
				m_sdkUri = new Uri.Builder(esp_url).create();
			}
		} else
		{
			m_isCluster = true;
		}
		
		// Credentials given in advance are kept; otherwise they are built here, after the cluster
		// flag is known, because createCredentials depends on it.
		if (m_sdkCreds == null)
		{
			try
			{
				m_sdkCreds = createCredentials();
			} catch (Exception e)
			{
				return -1;
			}
		}
		
		// Verify input arguments.
		if (m_recordName == null)
		{
			return -1;
		}
		
		if (m_fileName == null)
		{
			return -1;
		}
		
		if (m_maxNumRecords < 0)
		{
			return -1;
		}
		
		return 0;
	}
}
