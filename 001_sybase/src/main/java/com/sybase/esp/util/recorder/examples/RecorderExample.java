/*
 * Command-line example that records stream data: main checks and parses 8, 10 or 12 arguments.
 * doRecorderTest then builds a Recorder through Recorder.createRecorder, configures it with
 * setters, and calls init, start, stop and close in that order. Between start and stop the calling
 * thread blocks on standard input until a line is entered, and the record count is printed before
 * and after stopping. doRecorderTest returns -1 when init fails, the nonzero code from start or
 * stop when either fails, and 0 otherwise.
 */
package com.sybase.esp.util.recorder.examples;

import com.sybase.esp.util.recorder.Recorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class RecorderExample {

	
	public static int doRecorderTest(String host, int port, String user, String password, 
			boolean isEncrypted, boolean usersa, boolean subBase, String streamNames, String fileName, long maxNumRecords,
			String workspace, String project, String keyStore, String keyStorePassword)
	{
		int rc = 0;
		String recorderName = "RecordExample";
		// Split on commas without trimming, so "a,b" gives two names while "a, b" keeps a leading
		// space on the second; trailing empty pieces are dropped by split.
		List<String> streams= Arrays.asList(streamNames.split(","));
		
		System.out.println("host[" + host + "]");
		System.out.println("port[" + port + "]");
		System.out.println("user[" + user + "]");
		// Both passwords are printed only as asterisks.
		System.out.println("password[****]");
		
		System.out.println("workspace[" + workspace + "]");
		System.out.println("project[" + project + "]");
		System.out.println("keyStorePassword[****]");
		System.out.println("keyStore[" + keyStore + "]");
		
		System.out.println("usersa[" + usersa + "]");
		System.out.println("subBase[" + subBase + "]");
		System.out.println("isEncrypted[" + isEncrypted + "]");
		
		System.out.println("streamname[" + streams.toString() + "]");
		System.out.println("fileName[" + fileName + "]");
		
		System.out.println("maxNumRecords[" + maxNumRecords + "]");
		
		Recorder recorder = Recorder.createRecorder();
		recorder.setName(recorderName);
		recorder.setHost(host);
		recorder.setPort(port);
		recorder.setUser(user);
		recorder.setPassword(password);
		recorder.setSSL(isEncrypted);
		recorder.setRsa(usersa);
		recorder.setSubBase(subBase);
		recorder.setFileName(fileName);
		recorder.setStreamNames(streams);
		recorder.setMaxNumRecords(maxNumRecords);
		
		
		// Cluster settings are applied only when both workspace and project are given; with 10
		// arguments keyStore and keyStorePassword are still null and are set as null.
		if (workspace != null && project != null) {
		    recorder.setWorkSpace(workspace); 
		    recorder.setProject(project);
		    recorder.setKeystore(keyStore);
		    recorder.setKeystorePassword(keyStorePassword);
		}		

		if (recorder != null)
		{
			// init must succeed before start; a failed init returns -1 without calling start, stop
			// or close.
			if (!recorder.init()) 
			{
				System.out.println("Could not do recorder initialization, error ");
				return(-1);
			}

			System.out.println("Start the recording.\n");
			
			rc = recorder.start();
			if(rc != 0) {
				System.out.println("Could not start up the recorder, error ");
				return(rc);
			}

			//To stop the recorder, press the enter key
			try {
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(System.in));			
				// Blocks until a line or end of input arrives; an IOException is printed and the
				// recorder is stopped anyway.
				bufferReader.readLine();
			} catch(IOException ex) {
				System.out.println("ERROR reading from standard input, ex = " + ex);
			}
					
			System.out.println("Stopping the recorder "+ "[" + recorder.getRecordCount() + "]\n");
			
			// stop's code is kept in rc; because a nonzero code returns early, the final return is
			// 0 whenever close is reached.
			rc = recorder.stop();

			if(rc != 0) {
				System.out.println("Could not stop the recording, error");
				return(rc);
			}
			
			long num = recorder.getRecordCount();
			System.out.println("After stopping the recorder, the number of records recorded = " + num);
							
			recorder.close();
		
		}
		return(rc);
	}
	

	public static void main(String[] args)
	{
		boolean isEncrypted = false;
		boolean usersa = false;
		long maxNumRecords = 0;
		boolean subBase = true;
		String workspace = null;
		String project = null;
		
		// 8 arguments are the base set, 10 add workspace and project, and 12 add the key store and
		// its password; 9 or 11 are rejected.
		if (args.length != 8 && args.length != 10 && args.length != 12) 
		{
			System.out.println("Invalid number of arguments specified: "	+ args.length);
			System.out.println("Use:");
			System.out.println("   RecorderExample host  port  user  password  flags stream[,stream...] recorderFile maxNumRecords [workspace project [keyStore keyStorePassword]]");
			System.out.println("flags are a string of letters:");
			System.out.println("   e - encrypted connection");
			System.out.println("   r - RSA authentication");
			System.out.println("   n - do not get the base contents of the streams");
			System.out.println("   - - a placeholder if there are no flags to enable");
			System.out.println();
			System.out.println("i.e.  java -cp.... RecorderExample esphost.example 53421 foo bar - inputstream /playback/recording.dat 0");
			System.out.println("or    java -cp.... RecorderExample esphost.example 53421 foo bar er inputstream /playback/recording.dat 0 default myproject /keys/foo.p12 storepass");
			System.out.println();
			System.out.println("NOTE: If standalone server using RSA, the password parameter specifies the path of the user's RSA private key file.");
			return;
		}

		String host = args[0];
		int port;
		try 
		{
			// A non-numeric port prints a message and ends main before any recorder is created.
			port = Integer.parseInt(args[1]);
		} 
		catch (NumberFormatException e) 
		{
			System.out.println("Invalid port number specified: " + args[1]);
			return;
		}
		String user = args[2];
		String password = args[3];
		String flags= args[4];
		
		int nofFlags = flags.length();
		// Each character is tested on its own and any other character is ignored, so "-" enables
		// nothing and "en" sets encryption and turns off base contents.
		for (int i=0; i<nofFlags; ++i)
		{
			char flagChar = flags.charAt(i);
			if (flagChar == 'r')
			{
				usersa = true;
			}				
			else if (flagChar == 'e')
			{
				isEncrypted = true;
			}				
			else if (flagChar == 'n')
			{
				// subBase starts true, so 'n' is the only way to turn base contents off.
				subBase = false;
			}
		}
		
		String streamNames = args[5];
		String fileName = args[6];

		
		try 
		{
			// Parsed as a long and passed to setMaxNumRecords unchanged.
			maxNumRecords = Long.parseLong(args[7]);
		} 
		catch (NumberFormatException e) 
		{
			System.out.println("Invalid maxNumRecords specified: " + args[7]);
			return;
		}

		String keyStore = null;
		String keyStorePassword = null;
		
		// Arguments 8 and 9 are the workspace and project of a project in a cluster.
		if (args.length >= 10) {
			workspace = args[8];
			project = args[9];
		}
		
		// Key store arguments are read only in the 12-argument form, so both stay null otherwise.
		if (args.length >= 12) {
		    keyStore = args[10];
			keyStorePassword = args[11];
		}

		System.out.println("In RecorderExample:");
		System.out.println();

		System.out.println("\tPlatform is running on the host machine <" + host	+ ">, port number <" + port + ">.");
		System.out.println("\tUse encryption <" + isEncrypted + ">, use RSA <" + usersa + ">, get base <" + subBase + ">.");
		System.out.println("\tAttempting to record data from the stream(s) named <" + streamNames + ">,");
		System.out.println("\tinto the file named <" + fileName + ">, maxNumRecords is <" + maxNumRecords + ">");
		System.out.println("\tHit the \"enter\" key to terminate the example.");
		System.out.println();

		// main prints its exit line once doRecorderTest returns, however the recording ended.
		doRecorderTest(host, port, user, password, isEncrypted, usersa, subBase, streamNames, fileName, maxNumRecords,
				workspace, project, keyStore, keyStorePassword);
		
		System.out.println("Main thread of RecorderExample is exiting.");
	}

}
