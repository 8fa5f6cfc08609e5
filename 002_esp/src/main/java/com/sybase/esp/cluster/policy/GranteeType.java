/*
 * Enum of the two grantee kinds, user or role, with lowercase constant names as text.
 */
package com.sybase.esp.cluster.policy;

public enum GranteeType
{
  USER, 
  ROLE;
  
  public String getText() {
    return name().toLowerCase();
  }
  
  /**
   * Matches text against each lowercase name ignoring case, so USER and user both give USER; null
   * or unknown text gives null.
   */
  public static GranteeType fromText(String value) {
    if (value == null) {
      return null;
    }
    else {
      for (GranteeType granteeType : values()) {
        if (granteeType.getText().compareToIgnoreCase(value) == 0) {
          return granteeType;
        }
      }
      
      return null;
    }
  }
}
