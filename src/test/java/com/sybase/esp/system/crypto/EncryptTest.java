/*
 * Runs the Encrypt command through MainRunner, which captures its exit code, standard output and
 * standard error. With it, the test creates cipher keys in temporary files, encrypts text with one
 * key and re-encrypts it under a second. Each result is checked by decrypting it in-process with
 * SymmetricCipher, and a command given no action must fail.
 */
package com.sybase.esp.system.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sybase.esp.test.MainRunner;

/** E1: esp_encrypt creates a key, encrypts and re-encrypts text. */
public class EncryptTest
{
  @Rule
  public TemporaryFolder m_dir = new TemporaryFolder();

  private File createKey(String name) throws Exception
  {
    MainRunner r = MainRunner.run(null, Encrypt.class, "--create-key");
    // Standard error is the failure message, so a failing command shows why.
    assertEquals(r.err, 0, r.exitCode);
    assertTrue(r.out, r.out.contains("BEGIN CIPHER KEY"));
    File key = m_dir.newFile(name);
    Files.write(key.toPath(), r.out.getBytes(StandardCharsets.UTF_8));
    return key;
  }

  private static String decrypt(File key, String text) throws Exception
  {
    Cipher cipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(key));
    return new String(cipher.decrypt(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  @Test
  public void encryptAndReEncryptRoundTrip() throws Exception
  {
    File key1 = createKey("one.key");
    File key2 = createKey("two.key");

    MainRunner r = MainRunner.run(null, Encrypt.class, "--encrypt", key1.getPath(), "--text", "secret value");
    assertEquals(r.err, 0, r.exitCode);
    // trim removes surrounding whitespace, such as a trailing line end, from the printed
    // ciphertext.
    String encrypted = r.out.trim();
    assertNotEquals("secret value", encrypted);
    assertEquals("secret value", decrypt(key1, encrypted));

    // --re-encrypt takes the old key first and then the new one, so the output must decrypt under
    // key2.
    r = MainRunner.run(null, Encrypt.class, "--re-encrypt", key1.getPath(), key2.getPath(), "--text", encrypted);
    assertEquals(r.err, 0, r.exitCode);
    assertEquals("secret value", decrypt(key2, r.out.trim()));
  }

  @Test
  public void missingActionIsRefused() throws Exception
  {
    MainRunner r = MainRunner.run(null, Encrypt.class, "--text", "x");
    assertEquals(1, r.exitCode);
    assertTrue(r.err, r.err.contains("option"));
  }
}
