/*
 * Controls the adapters of a project by forwarding each call, with the project token given at
 * construction, to the shared ProjectGateway instance. Results and IOExceptions come straight back
 * from the gateway.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.adapter.AdapterController;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class AdapterControllerImpl implements AdapterController {

	final ProjectImpl m_project;
	/**
	 * Identifies the project to the gateway on every call; it is fixed for the controller's
	 * lifetime.
	 */
	final int m_token;

	@Override
	public Project getProject() {
		return m_project;
	}

	/**
	 * Package-private, so controllers are created only inside this package, each bound to one
	 * project and its token.
	 */
	AdapterControllerImpl(ProjectImpl project, int token) {
		m_project = project;
		m_token = token;
	}

	@Override
	public void startAdapter(String adapterName) throws IOException {
		ProjectGateway.INSTANCE.startAdapter(m_token, adapterName);
	}

	@Override
	public void stopAdapter(String adapterName) throws IOException {
		ProjectGateway.INSTANCE.stopAdapter(m_token, adapterName);
	}

	@Override
	public AdapterController.State getAdapterState(String adapterName) throws IOException {
		return ProjectGateway.INSTANCE.getAdapterState(m_token, adapterName);
	}

	@Override
	public HashMap getAdapterProps(String adapterName) throws IOException {
		return ProjectGateway.INSTANCE.getAdapterProps(m_token, adapterName);
	}

	@Override
	public void getAdapterNames(String contextName, List<String>nameArray) throws IOException {
		ProjectGateway.INSTANCE.getAdapterNames(m_token, contextName, nameArray);
	}
}
