/*
 * Collects the outcome of an asynchronous XML-RPC call. The client library calls handleResult or
 * handleError, and each stores the outcome and the request under a private lock and wakes any
 * waiters. Callers block in waitForResult until the request is set, then read getResult or
 * getError.
 */
package com.sybase.esp.cluster.impl;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.AsyncCallback;

/**
 * Passed into an async RPC to get the results
 */
public class RpcAsyncReturn implements AsyncCallback {
	private Throwable m_error;
	private Object m_result;
	private XmlRpcRequest m_request;
	private Object m_mutex = new Object();

	
	public boolean hasError() {
		return m_error != null;
	}
	
	public Throwable getError() {
		return m_error;
	}
	
	public Object getResult() {
		return m_result;
	}
	
	public XmlRpcRequest getRequest() {
		return m_request;
	}
	
	/**
	 * Wait for return
	 * @throws InterruptedException
	 */
	public void waitForResult() throws InterruptedException {
		// The request field doubles as the completion flag, so both handlers must set it. Waiting
		// in a loop guards against spurious wakeups.
		synchronized (m_mutex) {
			while (m_request == null)
				m_mutex.wait();
		}
	}
	
	
	public void handleError(XmlRpcRequest request, Throwable error) {
		synchronized (m_mutex) {
			m_error = error;
			m_request = request;
			m_mutex.notifyAll();
		}
	}

	public void handleResult(XmlRpcRequest request, Object result) {
		synchronized (m_mutex) {
			m_result = result;
			m_request = request;
			m_mutex.notifyAll();
		}
	}
}
