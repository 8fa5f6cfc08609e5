/*
 * Holds connection details for a default cluster and checks that server name, port, credential
 * type and workspace are each non-null and non-empty. isValid reports only what the last validate
 * call stored, so it stays false until validate has run.
 */
package com.sybase.esp.wsp;

import com.sybase.esp.wsp.rest.resource.ConnectionDetails;

public class DefaultClusterConnectionDetails extends ConnectionDetails {

    private boolean _isValid = false;
    
    public boolean isValid() {
        return _isValid;
    }
    
    public boolean validate() {
        
        // The && chain stops at the first failed check, so later getters are not called.
        _isValid = isServerNameValid() && 
                isServerPortValid() &&
                isServerCredTypeValid() &&
                isWorkspaceValid();
        
        return _isValid;
    }
    
    private boolean isServerNameValid() {
        return null != getServerName() && !getServerName().isEmpty();
    }
    
    private boolean isServerPortValid() {
        return null != getServerPort() && !getServerPort().isEmpty();
    }
    private boolean isServerCredTypeValid() {
        return null != getServerCredType() && !getServerCredType().isEmpty();
    }
    
    private boolean isWorkspaceValid() {
        return null != getWorkspace() && !getWorkspace().isEmpty();
    }
}
