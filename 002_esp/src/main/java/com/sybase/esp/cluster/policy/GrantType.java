/*
 * Two-valued enum whose lowercase constant names serve as its text form.
 */
package com.sybase.esp.cluster.policy;

public enum GrantType {
  PERMISSION,
  ROLE;
  
  public String getText() {
    return name().toLowerCase();
  }
  
  /**
   * Case-insensitive lookup by that text; null or an unmatched string gives null.
   */
  public static GrantType fromText(String value) {
    if (value == null) {
      return null;
    }
    else {
      for (GrantType grantType : values()) {
        if (grantType.getText().compareToIgnoreCase(value) == 0) {
          return grantType;
        }
      }
      
      return null;
    }
  }
}
