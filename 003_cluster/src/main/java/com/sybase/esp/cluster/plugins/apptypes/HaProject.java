/*
 * Builds the same server process as its parent type and, when the parent returns a builder,
 * appends --active-active to the end of its command list; a null result is passed through
 * unchanged.
 */
package com.sybase.esp.cluster.plugins.apptypes;

import java.util.List;
import java.util.Map;

public class HaProject
    extends Project
{

    @Override // Project
    public ProcessBuilder factoryProcessBuilder(Map<String, Object> deployment)
    {
        ProcessBuilder pb = super.factoryProcessBuilder(deployment);

        if (pb != null)
        {
            List<String> command = pb.command();
            command.add("--active-active");
        }
        return pb;
    }
}
