/*
 * Declares an empty public class whose body holds only a member-variables marker comment.
 */
package com.sybase.esp.wsp;

import java.util.Calendar;

public class SERVERTEMPLATE_WORKSPACETEMPLATE_PROJECTWINDOWNAMETEMPLATE {

// GENERATED MEMBER VARIABLES //
}
