/*
 * Stand-in for the engine's CCL compiler (esp_compiler), which is not in this tree. The stand-in engine runs a
 * plain CCL subset as its .ccx (ProjectModel), so compiling checks the CCL by reading it with ProjectModel and
 * writes the checked text as the .ccx. Called as the web services provider's REST deploy calls it
 * (ConnectionHandler.compileCclFile):
 *
 *   esp_compiler -i project.ccl -o project.ccx
 *
 * Exit code 0 on success; a statement outside the subset, a missing file or a bad option prints the reason
 * on stderr and exits 1 without writing the .ccx.
 */
package com.sybase.esp.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class EspCompiler
{
    public static void main(String[] args)
    {
        String in = null;
        String out = null;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if ("-i".equals(args[i]))
                in = args[i + 1];
            else if ("-o".equals(args[i]))
                out = args[i + 1];
        }
        if (in == null || out == null)
        {
            System.err.println("usage: esp_compiler -i file.ccl -o file.ccx");
            System.exit(1);
        }
        try
        {
            ProjectModel.read(new File(in));
            Files.copy(new File(in).toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            System.err.println(in + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
