/*
 * Runs the subscription on its own thread. It creates a subscriber for the project, subscribes it
 * to the recorded streams and connects, then passes each event it receives to the observer until
 * the stop flag is set. kill is called from another thread to set that flag and shut the
 * subscriber. All flags are read and written through synchronized methods, so each thread sees the
 * other's changes.
 */
package com.sybase.esp.util.recorder.impl;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.data.Subscriber;
import com.sybase.esp.sdk.data.SubscriberEvent;
import com.sybase.esp.sdk.data.SubscriberOptions;
import com.sybase.esp.util.recorder.RecordObserver;

import java.util.Collection;

/**
 * Implements a subscription thread
 */
public class RecorderSubscriptionThread 
extends Thread
{
   private Subscriber mySub = null;
   private Project myProject;
   private Collection<String> myStreamNames;
   private boolean mySubBase = true;
   private boolean myRunning = false;
   private boolean myStopRunningFlag = false;
   private RecordObserver myObserver;

   RecorderSubscriptionThread(
		   Project aProject, 
		   Collection<String> aStreamNames, 
		   RecordObserver observer,
		   boolean subBase)
   {
	   myProject = aProject;
	   myStreamNames = aStreamNames;
	   myObserver = observer;
	   mySubBase = subBase;
   }

   public void run()
   {   
	   SubscriberOptions options = null;
	   
	   try
	   {
		   SubscriberOptions.Builder builder = new SubscriberOptions.Builder();
		   if (!mySubBase)
		   {
			   builder.setNoBase(true);
		   }
		   
		   options = builder.create();
		   mySub = myProject.createSubscriber(options); 
			   
		   // Subscribe to streams
		   String[] list = (String[])(myStreamNames.toArray(new String[0]));
		   mySub.subscribeStreams(list);
		   mySub.connect();
		   
		   setRunning(true);
		   // A kill that came before the subscriber was made could not close it; it is closed now.
		   if (getStopRunningFlag()) kill();
		   
		   // Subscriber main loop
		   while (!getStopRunningFlag())
		   {
			   // Any exception in setup or in this loop ends the thread without any report.
			   SubscriberEvent event = mySub.getNextEvent();
			   myObserver.notify(event);
		   }
	   } catch (Exception x)
	   {		   
	   }
   }


   public synchronized void kill()
   {
      myRunning = false;
      myStopRunningFlag = true;
      
      try
      {
    	  // If kill runs before run has created the subscriber, mySub is null and the exception is
    	  // swallowed; the stop flag set above still takes effect.
    	  mySub.disconnect();
    	  mySub.close();
      } catch (Exception ex)
      {   	  
      }
      
      return;
   }

   public synchronized void setRunning(boolean aFlag)
   {
      myRunning = aFlag;
   }

   public synchronized boolean getRunning()
   {
      return myRunning;
   }

   public synchronized void setStopRunningFlag(boolean aFlag)
   {
      myStopRunningFlag = aFlag;
   }

   public synchronized boolean getStopRunningFlag()
   {
      return myStopRunningFlag;
   }
}
