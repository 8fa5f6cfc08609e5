/*
 * Binds the project publisher and project formatter into an IResource with a null initializer, so
 * getInitialzer returns null.
 */
package com.sybase.esp.wsp.rest.project;

import com.sybase.esp.wsp.rest.resource.IResource;
import com.sybase.esp.wsp.rest.resource.project.ProjectFormatter;
import com.sybase.esp.wsp.rest.resource.project.ProjectPublisher;

public class ProjectResource extends IResource {
  public ProjectResource() {
    super(new ProjectPublisher(), new ProjectFormatter(), null);
  }
}
