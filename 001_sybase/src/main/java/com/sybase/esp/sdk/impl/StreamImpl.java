/*
 * Represents one stream of a project on the client side, with its type, visibility, id, and a
 * stream URI built from the project's server, workspace and project names. The schema and the
 * guaranteed-delivery flags are fetched lazily through ProjectGateway.INSTANCE, keyed by the token
 * and the stream name, and cached once known. Until the token differs from -1, set either at
 * construction or through setToken, those lookups are skipped.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Project;
import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.Uri;
import com.sybase.esp.sdk.data.Schema;
import com.sybase.esp.sdk.internal.ProjectGateway;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;

/**
 * A proxy for a stream of the {@link ProjectImpl}.
 */
public class StreamImpl implements Stream {

    @Override
	public StreamType getType() {
	return m_type;
    }

    @Override
	public Visibility getVisibility() {
	return m_visibility;
    }

    @Override
    public Uri getUri() {
        return m_uri;
    }

    @Override
	public String getName() {
	return m_name;
    }

    /**
     * Setting a real token lets later schema and GD lookups reach the gateway; values already
     * cached are kept and not fetched again.
     */
    public synchronized void setToken(int token) {
    	m_token = token;
    }
    
    @Override
	public synchronized Schema getEffectiveSchema() throws IOException {
	// The schema is fetched at most once, and only with a valid token; with token -1 and no schema
	// given, this returns null. Being synchronized, concurrent first callers trigger only one
	// fetch.
	if(null == m_schema && -1 != m_token) {
	    Vector<String> colNames = new Vector<String>();
	    Vector<Integer> colTypes = new Vector<Integer>();
	    Vector<Boolean> colKeys = new Vector<Boolean>();
	    // The gateway fills the three vectors in parallel, one entry per column, and each raw type
	    // code is then mapped to a DataType in the same order.
	    ProjectGateway.INSTANCE.getStreamDefinition(m_token, m_name, colNames, colTypes, colKeys);
	    List<Schema.DataType> types = new Vector<Schema.DataType>();
	    for(int t : colTypes) {
		types.add(Schema.DataType.parseInt(t));
	    }
	    m_schema = new Schema(colNames, colTypes, types, colKeys);
	}
	return m_schema;
    }

    @Override
	public Project getProject() {
	return m_project;
    }

    @Override
	public int getStreamId() {
	return m_id;
    }

	@Deprecated
    public EnumSet<Operation> getSupportedOperations() {
	// A copy is returned, so callers cannot change this stream's operation set.
	return EnumSet.copyOf(m_ops);
    }

    @Override
	public String toString() {
	return m_name + " [type=" + m_type + ", visibility=" + m_visibility + ", id=" + m_id + "]";
    }

    private void checkGD() throws IOException {
        // Looks up the GD and checkpoint flags; each is fetched only while still unknown
        isGDEnabled();
        isGDCheckPointEnabled();
    }

    final StreamType m_type;
    final Visibility m_visibility;
    final Project m_project;
    final String m_name;
    final String m_target;
    final int m_id;
    int m_token;
    final Uri m_uri;
    final EnumSet<Operation> m_ops;
    Schema m_schema;
    /**
     * Tri-state cache: -1 means unknown, 0 means false, and 1 means true.
     */
    int m_isGDEnabled;
    int m_isGDCheckPointEnabled;

    @Override
	public boolean isGDEnabled() throws IOException {
        // With token -1 this returns false but leaves the value unknown, so a call after setToken
        // still queries the gateway.
        if(m_isGDEnabled == -1 && m_token != -1) {
        	m_isGDEnabled = ProjectGateway.INSTANCE.isGDStream(m_token,m_name)?1:0;
        }
        return m_isGDEnabled == 1;
	}
    
    @Override
    public boolean isGDCheckPointEnabled() throws IOException {
    	if(m_isGDCheckPointEnabled == -1 && m_token != -1) {
    		m_isGDCheckPointEnabled = ProjectGateway.INSTANCE.isGDCheckPointStream(m_token,m_name)?1:0;
    		// A checkpoint-enabled stream is also GD-enabled, so isGDEnabled can then answer true
    		// without its own gateway call.
    		if(m_isGDCheckPointEnabled == 1) m_isGDEnabled = 1;  
    	}
    	return m_isGDCheckPointEnabled == 1;
    }
    
    @Override
    public String getGDSession() throws IOException {
        return null;
    }
        
    /**
     * This constructor fixes the workspace to "default" and takes the server and project names
     * from the project's URI, and it allows all operations.
     */
    @Deprecated
    protected StreamImpl(StreamType type, Project project, String name, int id, int token) {
    	m_type = type;
    	m_project = project;
    	m_name = name;
    	m_id = id;
    	m_token = token;
    	Uri.Builder b = new Uri.Builder(Uri.UriType.STREAM);
    	b.setServer(project.getUri().getServerName());
    	b.setWorkspace("default");
    	b.setProject(project.getUri().getProjectName());
    	b.setStream(name);
    	m_uri = b.create();
    	m_ops = EnumSet.allOf(Operation.class);
    	m_schema = null;
    	m_visibility = null;
    	m_target = null;
    }

    /**
     * This builds an output stream from a schema that is already known, with no id or token, so
     * getEffectiveSchema returns that schema without a lookup, and GD lookups wait for setToken.
     */
    protected StreamImpl(StreamType type, Project project, String name, Schema incomingSchema) throws IOException {
        m_type = type;
        m_project = project;
        m_name = name;
        m_id = -1;
        m_token = -1;
        Uri.Builder b = new Uri.Builder(Uri.UriType.STREAM);
        b.setServer(project.getUri().getServerName());
        b.setWorkspace(project.getWorkspace());
        b.setProject(project.getName());
        b.setStream(name);
        m_uri = b.create();
        m_ops = EnumSet.noneOf(Operation.class);
        m_schema = incomingSchema;
        m_visibility = Visibility.OUTPUT;
        m_target = null;
        m_isGDEnabled = -1; // -1 represents unknown
        m_isGDCheckPointEnabled = -1; // -1 represents unknown
    }

    /**
     * The schema starts unset and is fetched on demand through the token.
     */
    protected StreamImpl(Project project, StreamType type, Visibility visibility, String target, String streamName, int streamId, int token) throws IOException {
    	m_type = type;
    	m_project = project;
    	m_name = streamName;
    	m_id = streamId;
    	m_token=token;
    	m_target = target;
    	Uri.Builder b = new Uri.Builder(Uri.UriType.STREAM);
    	b.setServer(project.getUri().getServerName());
    	b.setWorkspace(project.getWorkspace());
    	b.setProject(project.getName());
    	b.setStream(streamName);
    	m_uri = b.create();
    	m_ops = EnumSet.noneOf(Operation.class);
    	m_schema = null;
    	m_visibility = visibility;
        m_isGDEnabled = -1; // -1 represents unknown
        m_isGDCheckPointEnabled = -1; // -1 represents unknown
    }
    
}
