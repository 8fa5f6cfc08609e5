/*
 * Command-line tool that converts a service XML file into a new XML file through
 * PropertySetParser. It first checks whether the input already uses the data-services form and
 * stops if it does. Otherwise it parses the services tag and saves the result to the output path.
 * All errors are reported on standard error, not thrown.
 */
package com.sybase.esp.cluster.admin;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@SuppressWarnings("squid:S1118")
public class PropertySetFromService {

  public static void main(String[] args) {
    // The argument count picks the action: 0 or 1 arguments print what is missing, except a single
    // "help", which prints usage. 2 arguments run the conversion, and more than 2 print "Too many
    // arguments".
    switch (args.length) {
      case 0:
        printMissing("<input_file> <output_file>");
        printUsage();
        break;
      case 1:
        if(args[0].equalsIgnoreCase("help"))
          help();
        else {
          printMissing("<output_file>");
          printUsage();
        }
        break;
      case 2:
        String inputPath = args[0];
        String outputPath= args[1];
        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);
        System.out.println("input  XML file:" + inputFile.getAbsolutePath());
        System.out.println("output XML file:" + outputFile.getAbsolutePath());
        PropertySetParser parser = new PropertySetParser();
        try
        {
          // Any exception from this check is ignored, meaning the input is not already converted,
          // so control falls through to the conversion.
          if(parser.parseDataServicesTag(inputFile))
          {
            error("The service is already converted: No need to convert it");
            // This break leaves the switch, so an already converted file is never rewritten.
            break;
          }
        }
        catch (Exception e1)
        {
          // not PropertySet
        }
        
        try
        {
          // The output file is written only when the services tag parses, and it is written by the
          // same parser instance.
          if(parser.parseServicesTag(inputFile))
          {

            System.out.println("The file was parsed successfully");
            parser.saveNewXML(outputFile);
            System.out.println("The new file was saved successfully");
            System.out.println("[done]");
          }
          else
          {
            error("Can't parse XML File");            
          }
        }
        catch (ParserConfigurationException e1)
        {
          error("Can't create SAX parser / DOM builder.");
        }
        catch (SAXException e1)
        {
          error("The given file is not XML file. The file must be XML");
        }
        catch (IOException e1)
        {
          error("There was an error on reading file. Make sure the file does exist");
        }
        catch (PropertySetParser.ParserException e1)
        {
          // Parser failures print the parser's own message.
          error(e1.printMessege());
        }
        catch (Exception e1)
        {
          error("Unhandled exception has occurred");
        }

        break;
      // Reached with three or more arguments.
      default:
        System.err.println("Too many arguments");
        printUsage();
    }
  }

  private static void printUsage() {
    System.err.println("usage:<input_file> <output_file>");
  }

  private static void printMissing(String name) {
    System.err.println("missing:" + name);
  }

  private static void help() {
    printUsage();
  }
  
  private static void error(String message) {
    System.err.println("[error]" + message);
    System.err.println("[error]");
  }
}
