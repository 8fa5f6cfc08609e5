/*
 * Walks the given files and directories recursively and replaces each tab with four spaces in
 * files whose names end with one of the listed extensions. A file is rewritten in place only if it
 * contained a tab. Static counters carry totals across the recursion, and main prints them at the
 * end.
 */
package com.sybase.esp.connectors;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

public class ReplaceTabsWithSpaces {
	
	public static final String[] EXTENSIONS = new String[]{
		".cpp",
		".hpp",
		".xml",
		".cnxml",
		".java"
	};
	
	public static final String REPLACEMENT = "    ";
	
	private static long charCount = 0;
	private static long fileCount = 0;
	
	public static void main(String[] args) throws Exception{
		
		for (String fileName : args){
			replaceTabsWithSpaces(new File(fileName));
		}
		System.out.println("Files processed = " + fileCount);
		System.out.println("Tabs replaced = " + charCount);
	}
	
	private static void replaceTabsWithSpaces(File file) throws Exception{
		// Dot-prefixed names are skipped even when they are directories, so a ".git" directory is
		// never entered.
		if (file.getName().startsWith(".")) return;
		if (file.isDirectory()){
			for (String s : file.list()){
				replaceTabsWithSpaces(new File(file, s));
			}
		}  
		else {		
			boolean shouldProcess = false;
			for (String extension : EXTENSIONS){
				if (file.getName().endsWith(extension)){
					shouldProcess = true;
					break;
				}
			}
			if (!shouldProcess) return;
			
			StringBuffer fileContent = new StringBuffer();
			// The shared counter is snapshotted so this file's tabs can be detected: a counter of
			// 10 before reading and 13 after means three tabs, so the file is rewritten.
			long tabsBefore = charCount;
			Reader reader = new FileReader(file);
			try {
				int ch;
				while ((ch = reader.read()) >= 0) {
					if (ch == '\t'){
						charCount++;
						// A tab always becomes four spaces, whatever column it sits in.
						fileContent.append(REPLACEMENT);
					}
					else fileContent.append((char)ch);
				}
				reader.close();
				// Clearing the reader after an explicit close keeps the finally block from closing
				// it twice; the finally closes it only if reading threw.
				reader = null;			
			}
			finally {
				if (reader != null) 
					reader.close();
			}
			
			// Only a file that had tabs is rewritten and counted.
			if (charCount == tabsBefore) return;
			Writer writer = new FileWriter(file);
			try {
				writer.write(String.valueOf(fileContent));
				writer.close();
				writer = null;
				System.out.println(file.getAbsolutePath());
			}
			finally {
				if (writer != null)
					writer.close();
			}
			fileCount++;
		}
	}

}
