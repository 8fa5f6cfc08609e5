package com.sybase.esp.cluster;

/**
 * Used by nodes to expand cluster macros in template strings.
 */
public interface MacroService {
    /**
     * Expand macros for the cluster
     * 
     * @param template a macro template string
     * @return the string with macros expanded
     */
    String expand(String template);
}
