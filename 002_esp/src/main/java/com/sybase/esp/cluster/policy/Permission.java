/*
 * Mutable holder for one permission: a privilege, a privilege type, a resource type and a resource
 * name. Each enum field can be set directly or from text, and the string setters resolve through
 * the matching enum's case-insensitive fromText. The constructors only chain the setters, so they
 * follow the same rules.
 */
package com.sybase.esp.cluster.policy;

public class Permission {
  private Privilege m_privilege;
  private PrivilegeType m_privilegeType;
  private String m_resource;
  private ResourceType m_resourceType;
  
  public Permission() {
    
  }
      
  public Permission(Privilege privilege, PrivilegeType privilegeType, ResourceType resourceType, String resource) {
    setPrivilege(privilege);
    setPrivilegeType(privilegeType);
    setResource(resource);
    setResourceType(resourceType);
  }
  
  /**
   * Same as the constructor above with resource and resource type swapped in the argument list;
   * both end in the same state.
   */
  public Permission(Privilege privilege, PrivilegeType privilegeType, String resource, ResourceType resourceType) {
    setPrivilege(privilege);
    setPrivilegeType(privilegeType);
    setResource(resource);
    setResourceType(resourceType);
  }
  
  /**
   * Each string goes through fromText, so unrecognised or null text leaves that enum field null
   * without raising an error; the resource string is stored as given.
   */
  public Permission(String privilege, String privilegeType, String resource, String resourceType) {
    setPrivilege(privilege);
    setPrivilegeType(privilegeType);
    setResource(resource);
    setResourceType(resourceType);
  }

  public void setPrivilege(Privilege privilege) {
    m_privilege = privilege;
  }

  public void setPrivilege(String privilegeText) {   
    setPrivilege(Privilege.fromText(privilegeText));
  }
  
  public Privilege getPrivilege() {
    return m_privilege;
  }
  
  public void setPrivilegeType(PrivilegeType privilegeType) {
    m_privilegeType = privilegeType;
  }
  
  public void setPrivilegeType(String privilegeTypeText) {
    setPrivilegeType(PrivilegeType.fromText(privilegeTypeText));
  }
  
  public PrivilegeType getPrivilegeType() {
    return m_privilegeType;
  }
  
  public void setResource(String resource) {
    m_resource = resource;
  }
  
  public String getResource() {
    return m_resource;
  }
  
  public void setResourceType(ResourceType resourceType) {
    m_resourceType = resourceType;
  }
  
  public void setResourceType(String resourceTypeText) {
    setResourceType(ResourceType.fromText(resourceTypeText));
  }
  
  public ResourceType getResourceType() {
    return m_resourceType;
  }

  /**
   * Needs privilege, privilege type and resource type all non-null, since getText is called on
   * each; a null resource prints as null. Example: privilege=read, privilegeType=stream,
   * resourceType=stream, resource=s1.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("privilege=" + m_privilege.getText() + ", ");
    sb.append("privilegeType=" + m_privilegeType.getText() + ", ");
    sb.append("resourceType=" + m_resourceType.getText() + ", ");
    sb.append("resource=" + m_resource);
    return sb.toString();
  }
}
