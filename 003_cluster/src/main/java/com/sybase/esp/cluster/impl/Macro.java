/*
 * Holds one macro's name, raw text, resolved value and full-expansion flag. MacroConfig fills only
 * the name and raw text.
 */
package com.sybase.esp.cluster.impl;

public class Macro
{
    protected String m_name;
    protected String m_value;
    protected String m_raw;
    protected boolean m_fullExpansion = false; // (default = no full expansion).

    public Macro()
    {
    }

    public Macro(String name, String raw)
    {
        m_name = name;
        m_raw = raw;
    }
}
