/*
 * Command-line tool that creates a symmetric cipher key, encrypts a value or a file with one, or
 * re-encrypts existing ciphertext from an old key to a new key. main parses options with Commons
 * CLI and handles help and version first, then create-key. It then loads the key file or files
 * into SymmetricCipher instances before reading the input. Text comes from the argument or the
 * console and is printed as one base64 line for a config file. File contents are printed as
 * line-wrapped base64. Error paths that exit use status 1 and report on stderr.
 */
package com.sybase.esp.system.crypto;

import com.sybase.esp.system.BuildInfo;
import com.sybase.esp.system.io.PromptedInput;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class Encrypt
{
  
  public static void main(String[] args)
  {
    // Set by the help or version branch, after which the process exits with status 0 before any
    // key work.
    boolean exit = false;
    
    Options options = new Options();

    OptionGroup actions = new OptionGroup();
    // Because the group is required, the parser fails when no action is given, and as an
    // OptionGroup it also rejects two actions at once.
    actions.setRequired(true);
    
    actions.addOption(new Option("c", "create-key", false, "Create a cipher key"));
    
    Option opt = new Option("e", "encrypt", true, "Encrypt with cipher key file");
    opt.setArgName("key-file");
    actions.addOption(opt);
    
    opt = new Option("r", "re-encrypt", true, "Re-encrypt with a new cipher key file");
    opt.setArgName("key-files");
    // Takes two values, the old key file first and the new key file second, which are read back as
    // values[0] and values[1] below.
    opt.setArgs(2);
    actions.addOption(opt);
    
    opt = new Option("h", "help", false, "Show this help");
    actions.addOption(opt);
    
    opt = new Option("v", "version", false, "Show version");
    actions.addOption(opt);
    
    options.addOptionGroup(actions);
    
    OptionGroup inputs = new OptionGroup();
    // The input group is optional and accepts at most one of its options; its values are used only
    // by the encrypt and re-encrypt paths.
    inputs.setRequired(false);

    opt = new Option("t", "text", true, "Text to encrypt (<text> arg is optional, may instead be entered from console)");
    opt.setArgName("text");
    // Given with no value, the option is still present and getOptionValue returns null, which
    // sends the text path to the console prompt.
    opt.setOptionalArg(true);
    inputs.addOption(opt);
    
    opt = new Option("f", "file", true, "File to encrypt");
    opt.setArgName("file");
    inputs.addOption(opt);
    
    options.addOptionGroup(inputs);
    
    CommandLineParser parser = new PosixParser();
    CommandLine line = null;
    try
    {
      // A missing required action surfaces as MissingOptionException and any other parse error
      // gets the generic message; both exit, so line is set below.
      line = parser.parse(options, args);  
    }
    catch (MissingOptionException e)
    {
      System.err.println("Mission option: " + e.getMessage());
      System.exit(1);
    }
    catch (Exception e)
    {
      System.err.println("Error parsing command line: " + e.getMessage());
      System.exit(1);
    }
    
    if (line.hasOption("help"))
    {
      HelpFormatter formatter = new HelpFormatter();
      PrintWriter writer = new PrintWriter(System.err, true);
      
      String cmdLine = "esp_encrypt --create-key | --encrypt <key-file> | --re-encrypt <old-key-file> <new-key-file> | --help | --version [--file < file> | --text [<text>]]";
      String footerText = "";
      
      System.err.println();
      
      Options actionOptions = new Options();
      actionOptions.addOptionGroup(actions);
      
      // Only the action group is passed here, so the input options are printed afterwards under
      // their own heading.
      formatter.printHelp(writer, 
          120, 
          cmdLine, 
          "Required (one of)", 
          actionOptions, 
          5, 
          5, 
          footerText, 
          false);
      
      Options inputOptions = new Options();
      inputOptions.addOptionGroup(inputs);

      formatter.printWrapped(writer, 120, "For --encrypt and --re-encrypt options, one of the following is required");
      formatter.printOptions(writer, 120, inputOptions, 5, 5);
      
      exit = true;
    }
    
    if (line.hasOption("version"))
    {
      System.err.println(BuildInfo.getProduct() + " Encrypt " + BuildInfo.getFullVersion());
      System.err.println();
      System.err.println(BuildInfo.getCopyright());
      System.err.println();
      exit = true;
    }
    
    if (exit)
    {
      System.exit(0);
    }
    
    // Create-key needs no input options; the key text goes to stdout so it can be redirected into
    // a key file.
    if (line.hasOption("create-key"))
    {
      try
      {
        String key = createKey();
        System.out.println(key);
        System.exit(0);
      } 
      catch (Exception e)
      {
        System.err.println("Failed to create key, error=" + e.getMessage());
        System.exit(1);
      }
    }
    
    if (!line.hasOption("encrypt") && !line.hasOption("re-encrypt"))
    {
      System.exit(1);
    }
    
    File keyFile = null;
    File oldKeyFile = null;
    
    boolean reEncrypt = false;
    
    // Both modes use keyFile for the new key; re-encrypt also loads oldKeyFile to decrypt the
    // existing value.
    if (line.hasOption("encrypt"))
    {
      String value = line.getOptionValue("encrypt");
      keyFile = new File(value);
    }
    else if (line.hasOption("re-encrypt"))
    {
      String[] values = line.getOptionValues("re-encrypt");
      oldKeyFile = new File(values[0]);
      keyFile = new File(values[1]);
      
      reEncrypt = true;
    }
    
    Cipher cipher = null;
    Cipher oldCipher = null;
    
    try
    {
      // Loading parses the key file and checks its format, so a missing or malformed key file
      // stops here with status 1.
      cipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(keyFile));
    } 
    catch (Exception e)
    {
      System.err.println("Could not create cipher, error=" + e.getMessage());
      System.exit(1);
    }
    
    if (reEncrypt)
    {
      try
      {
        oldCipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(oldKeyFile));
      }
      catch (Exception e)
      {
        System.err.println("Could not create cipher for old key, error=" + e.getMessage());
        System.exit(1);
      }
    }
    
    // When neither text nor file was given, neither branch runs and main returns after loading the
    // keys, printing nothing.
    if (line.hasOption("text"))
    {
      
      String text = line.getOptionValue("text");
      String encrypted = null;
      
      // Null means -t was given without a value.
      if (text == null)
      {
        Console cons = System.console();
        if (cons == null)
        {
          System.err.println("No system console available to read values. Please enter value on command line.");
          System.exit(1);
        }
        
        // A value to re-encrypt is already ciphertext, so it is read once in plain view. A new
        // secret is read hidden and twice, and a null result is taken to mean the two entries did
        // not match.
        if (reEncrypt)
        {
          try
          {
            text = PromptedInput.readValue(cons, "Please enter the value to be re-encrypted:");
            if (text == null)
            {
              System.err.println("No value entered.");
              System.exit(1);
            }
          }
          catch (Exception e)
          {
            System.err.println("Failed to read value to re-encrypt, error=" + e.getMessage());
            System.exit(1);
          }
          
        }
        else
        {
        
          try
          {
            text = PromptedInput.readHiddenValue(cons, "Please enter the value to be encrypted:", "Please re-enter the value to be encrypted:");
            if (text == null)
            {
              System.err.println("The entered values did not match.");
              System.exit(1);
            }
          }
          catch (Exception e)
          {
            System.err.println("Failed to read value to encrypt, error=" + e.getMessage());
            System.exit(1);
          }
          
        }
        
      }
      
      try
      {
        // For re-encrypt, the text is the old base64 ciphertext, so its UTF-8 bytes are what
        // oldCipher.decrypt expects.
        byte[] decrypted = text.getBytes(StandardCharsets.UTF_8);
        
        if (reEncrypt)
        {
          try
          {
            decrypted = oldCipher.decrypt(decrypted);
          }
          catch (Exception e)
          {
            System.err.println("Error decrypting value to re-encrypt, error=" + e.getMessage());
            System.exit(1);
          }
          
          if ((decrypted == null) || (decrypted.length == 0))
          {
            System.err.println("Error decrypting value to re-encrypt");
          }
        }
      
        // Single-line base64 keeps the value on one line of a config file.
        byte[] encrypt = cipher.encrypt(decrypted);
        encrypted = new String(encrypt, StandardCharsets.UTF_8);
      }
      catch (Exception e)
      {
        System.err.println("Failed to encrypt text, error=" + e.getMessage());
        System.exit(1);
      }
     
      // The hint goes to stderr and the value to stdout, so redirecting stdout captures only the
      // encrypted value.
      System.err.println("Copy the encrypted value below and paste it into config file.");
      System.out.println(encrypted);
    }
    else if (line.hasOption("file"))
    {
      FileInputStream reader = null;
      byte[] data = null;
      
      try
      {
        reader = new FileInputStream(line.getOptionValue("file"));
        data = new byte[reader.available()];
        reader.read(data);
      }
      catch (FileNotFoundException e)
      {
        System.err.println("File to encrypt not found, error=" + e.getMessage());
        System.exit(1);
      }
      catch (IOException e)
      {
        System.err.println("Error reading file to encrypt, error=" + e.getMessage());
        System.exit(1);
      }
      finally
      {
        if (reader != null)
        {
          try { reader.close(); } catch (Exception e) { }
        }
      }
      
      // In re-encrypt mode the file already holds old ciphertext, which is decrypted before it is
      // encrypted with the new key.
      if (reEncrypt)
      {
        try
        {
          data = oldCipher.decrypt(data);
        }
        catch (Exception e)
        {
          System.err.println("Error decrypting file to re-encrypt, error=" + e.getMessage());
          System.exit(1);
        }
      }
    
      String encrypted = null;
      
      try
      {
        // Multiline output wraps the base64 into lines, suited to a file rather than a config
        // value.
        byte[] encrypt = cipher.encrypt(data, true);
        encrypted = new String(encrypt, StandardCharsets.UTF_8);
      }
      catch (Exception e)
      {
        System.err.println("Failed to encrypt text, error=" + e.getMessage());
        System.exit(1);
      }

      System.err.println("Copy the encrypted content below and paste it into an empty file if the output was not redirected to a file.");
      System.out.println(encrypted);
      
      System.exit(0);
    }
    
  }
  
  /**
   * Generates a new random key and returns it in the BEGIN/END text form that
   * Key.getInstance(File) parses back.
   */
  public static String createKey() throws Exception
  {
    SymmetricCipher.Key key = SymmetricCipher.Key.getInstance();
    return key.encode();
  }
  
}
