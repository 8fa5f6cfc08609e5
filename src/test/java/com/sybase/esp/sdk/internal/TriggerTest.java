package com.sybase.esp.sdk.internal;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The SDK's event flag, as its publish and close waits use it. */
public class TriggerTest
{
  /** A signal on a flag that stays set releases every thread waiting on it. */
  @Test
  public void signalWithoutResetWakesEveryWaiter() throws Exception
  {
    Trigger trigger = new Trigger(false, false);
    Thread[] waiters = new Thread[2];
    for (int i = 0; i < waiters.length; i++)
    {
      waiters[i] = new Thread(() -> {
        try
        {
          trigger.waitForSignal();
        }
        catch (InterruptedException e)
        {
        }
      });
      waiters[i].setDaemon(true);
      waiters[i].start();
    }
    while (waiters[0].getState() != Thread.State.WAITING || waiters[1].getState() != Thread.State.WAITING)
      Thread.sleep(10);
    trigger.signal();
    for (Thread waiter : waiters)
    {
      waiter.join(5000);
      assertFalse(waiter.isAlive());
    }
  }
}
