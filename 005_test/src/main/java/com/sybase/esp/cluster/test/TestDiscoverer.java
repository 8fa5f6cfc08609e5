/*
 * Writes a fixed XML discovery document to the file named by the second command-line argument. The
 * document describes two tables, each with the same five typed columns. When the system property
 * com.sybase.esp.type is "input" (any case), the tables are named table1 and table2; otherwise
 * they are table3 and table4. discover builds the whole text in one buffer through addTables and
 * addTable, then writes it to the file in a single step.
 */
package com.sybase.esp.cluster.test;

import java.io.FileWriter;
import java.io.PrintWriter;

public class TestDiscoverer
{
	private String _outFile;
	private boolean _input;
	
	public TestDiscoverer(String outFile)
	{
		_outFile = outFile;
		String type = System.getProperty("com.sybase.esp.type");
		// An unset property gives null, and equalsIgnoreCase(null) is false, so the output-side
		// table names are used by default.
		_input = "input".equalsIgnoreCase(type);
	}
	
	public static void main(String... args)
	{
		// Exactly two arguments are required, but only args[1], the output path, is used; the
		// first is never read.
		if (args.length!=2)
		{
			System.exit(-1);
		}
		
		TestDiscoverer distor = new TestDiscoverer(args[1]);
		distor.discover();
	}
	
	private void discover()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<discover>\n");
		addTables(sb);
		
		sb.append("</discover>\n");
		writeDiscOutFile(sb);
	}		

	private void addTables(StringBuffer sb)
	{
		sb.append("\t<table name=\"").append(_input?"table1":"table3").append("\">\n");
		addTable(sb);
		sb.append("\t</table>\n");

		sb.append("\t<table name=\"").append(_input?"table2":"table4").append("\">\n");
		addTable(sb);
		sb.append("\t</table>\n");
	}

	private void addTable(StringBuffer sb)
	{
		// Every table gets the same five column lines, so the two tables differ only in name.
		sb.append("\t\t<column name=\"").append("field1").append("\" type=\"").append("string").append("\"/>\n");
		sb.append("\t\t<column name=\"").append("field2").append("\" type=\"").append("integer").append("\"/>\n");
		sb.append("\t\t<column name=\"").append("field3").append("\" type=\"").append("boolean").append("\"/>\n");
		sb.append("\t\t<column name=\"").append("field4").append("\" type=\"").append("float").append("\"/>\n");
		sb.append("\t\t<column name=\"").append("field5").append("\" type=\"").append("money(2)").append("\"/>\n");
	}
	private void writeDiscOutFile(StringBuffer sb)
	{
        PrintWriter pw = null;
        
        try
        {
        	// FileWriter replaces any existing file. An I/O failure is only printed, so the
        	// program still ends without an error status.
        	pw = new PrintWriter(new FileWriter(_outFile));
        	pw.print(sb);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(pw != null)
                pw.close();
        }
	}	
}
