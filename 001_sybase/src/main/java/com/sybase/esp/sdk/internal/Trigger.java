/*
 * A monitor-based event flag that threads wait on until another thread sets it. When auto-reset is
 * on, which the one-argument constructor leaves as the default, each completed wait clears the
 * flag.
 */
package com.sybase.esp.sdk.internal;

public final class Trigger {
  boolean state;
  boolean autoReset = true;

  public Trigger(boolean initialState) {
    state = initialState;
  }

  public Trigger(boolean initialState, boolean autoTrigger) {
    state = initialState;
    autoReset = autoTrigger;
  }

  public synchronized void waitForSignal(int interval)
      throws InterruptedException {
    while (!state) {
      // The loop re-checks the flag after every timeout or wake-up, so the interval only bounds
      // each single wait, not the total time blocked.
      this.wait(interval);
    }
    if (autoReset)
      state = false;
  }

  public synchronized void waitForSignal() throws InterruptedException {
    while (!state) {
      this.wait();
    }
    if (autoReset)
      state = false;
  }
  
  public synchronized  void unsignal() {
    state = false;
  }  

  public synchronized void signal() {
    state = true;
    // Every waiter wakes; with auto-reset the first consumes the signal and the others wait again.
    this.notifyAll();
  }
}
