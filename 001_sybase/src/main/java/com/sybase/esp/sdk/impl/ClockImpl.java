/*
 * Mirrors a project clock held by the server. Each state-changing call sends its request through
 * ProjectGateway with the clock's token, then reads the whole clock back into local fields through
 * populateParams, all under the write lock. The getters return those cached values without
 * contacting the server, so they reflect the last update() or change made through this object. A
 * token of -1, set through setToken, makes every public method throw IllegalStateException.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Clock;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ClockImpl implements Clock {

	/**
	 * Only the write lock is used, serializing gateway round trips and cache refreshes; the
	 * getters take no lock.
	 */
	final ReadWriteLock m_lock;
	final ProjectImpl m_project;
	/**
	 * A value of -1 marks the clock as not connected.
	 */
	int m_token;

	// state is not thread safe
	double m_rate;
	long m_time;
	boolean m_isReal;
	int m_pauseCount;
	int m_maxSleep;

	@Override
	public double getRate() {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		return m_rate;
	}

	@Override
	public long getTime() {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		return m_time;
	}

	@Override
	public boolean isReal() {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		return m_isReal;
	}

	@Override
	public int getMaxSleep() {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		return m_maxSleep;
	}

	@Override
	public int getPauseCount() {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		return m_pauseCount;
	}

	@Override
	public boolean willPauseOnDebug() throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			// Not cached; the server is asked on every call.
			final boolean pauseOnDebug = ProjectGateway.INSTANCE.clockGetPauseOnDebug(m_token);
			return pauseOnDebug;
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void update() throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			// A fresh map each time; populateParams expects all five clock keys in it.
			final HashMap clock = new HashMap();
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void setRate(double rate) throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			ProjectGateway.INSTANCE.clockSetRate(m_token, rate, 1);
			final HashMap clock = new HashMap();
			// Re-reads the full clock so that every cached field, not just the rate, matches the
			// server after the change.
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void setTime(long time) throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			ProjectGateway.INSTANCE.clockSetTime(m_token, time);
			final HashMap clock = new HashMap();
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void setRateTime(double rate, long time) throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			ProjectGateway.INSTANCE.clockSetRateTime(m_token, rate, time, 1);
			final HashMap clock = new HashMap();
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void resetToReal() throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			ProjectGateway.INSTANCE.clockResetToReal(m_token, 1);
			// reload the new clock state from server
			final HashMap clock = new HashMap();
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void setPauseOnDebug(boolean pauseOnDebug) throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			// No refresh follows, because pause-on-debug is not one of the cached fields.
			ProjectGateway.INSTANCE.clockSetPauseOnDebug(m_token, pauseOnDebug);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void pause() throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			ProjectGateway.INSTANCE.clockPause(m_token);
			final HashMap clock = new HashMap();
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	@Override
	public void resume() throws IOException {
		if (-1 == m_token)
			throw new IllegalStateException("Clock not connected");

		m_lock.writeLock().lock();
		try {
			ProjectGateway.INSTANCE.clockResume(m_token);
			final HashMap clock = new HashMap();
			ProjectGateway.INSTANCE.clockGetClock(m_token, clock);
			populateParams(clock);
		} finally {
			m_lock.writeLock().unlock();
		}
	}

	ClockImpl(ProjectImpl project) {
		m_project = project;
		// The no-argument ReentrantReadWriteLock uses non-fair ordering.
		m_lock = new ReentrantReadWriteLock(/*unfair*/);
	}

	void setToken(int token) {
		// Not locked; it should be set before other threads use the clock.
		m_token = token;
	}

	/**
	 * Takes no lock itself; each caller in this class holds the write lock around it.
	 */
	void populateParams(Map<String,Object> clock) {
		// A missing rate entry gives null, and unboxing it into the double field throws
		// NullPointerException.
		m_rate = (Double)clock.get(ProjectGateway.RpcConstants.CLOCK_RATE.val);
		// The time arrives as a Double and is truncated by longValue; for example, 1500.75 becomes
		// 1500.
		m_time = ((Double)clock.get(ProjectGateway.RpcConstants.CLOCK_TIME.val)).longValue();
		// True only for exactly 1; for example, 0 or 2 both give false.
		m_isReal = ((Integer)clock.get(ProjectGateway.RpcConstants.CLOCK_REAL.val)).intValue() == 1;
		m_pauseCount = ((Integer)clock.get(ProjectGateway.RpcConstants.CLOCK_PAUSE_COUNT.val)).intValue();
		m_maxSleep = ((Integer)clock.get(ProjectGateway.RpcConstants.CLOCK_MAX_SLEEP.val)).intValue();
	}
}
