/*
 * Wraps a symmetric cipher, keyed from a base64 string or from a key file, behind encrypt and
 * decrypt calls. These turn any cipher failure into a CipherServiceException that carries a
 * message code. Instances come only from the two static factories, which build the key before
 * returning, so every instance has its cipher set. The String variants convert through UTF-8 on
 * both sides.
 */
package com.sybase.esp.cluster.impl;

import com.sybase.esp.cluster.i18n.Message;
import com.sybase.esp.system.crypto.CipherException;
import com.sybase.esp.system.crypto.SymmetricCipher;
import com.sybase.esp.system.nio.charset.StandardCharsets;

import java.io.File;

public class CipherService 
{
    private SymmetricCipher m_cipher;

    private CipherService()
    {
    }

    /**
     * A key that cannot be built throws CipherException here, so no instance without a cipher is
     * ever returned.
     */
    public static CipherService getInstance(String base64KeyString) throws CipherException
    {
        CipherService service = new CipherService();
        service.initialize(base64KeyString);
        return service;
    }

    public static CipherService getInstance(File file) throws CipherException
    {
        CipherService service = new CipherService();
        service.initialize(file);
        return service;
    }

    private void initialize(File file) throws CipherException
    {
        m_cipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(file));
    }

    private void initialize(String base64KeyString) throws CipherException
    {
        m_cipher = SymmetricCipher.getInstance(SymmetricCipher.Key.getInstance(base64KeyString));
    }

    /**
     * Any exception from the cipher, checked or not, is wrapped with the encrypt message and code,
     * and the original is kept as the cause.
     */
    public byte[] encrypt(byte[] data) throws CipherServiceException
    {
        try {
            return m_cipher.encrypt(data);
        } catch (Exception e) {
            throw new CipherServiceException(Message._705022.getMessage(),
                    Message._705022.getCode(), e);
        }
    }

    /**
     * Bytes go to the cipher as given. Failures are wrapped with the decrypt message and code,
     * keeping the cause.
     */
    public byte[] decrypt(byte[] base64EncryptedData) throws CipherServiceException
    {
        try {
            return m_cipher.decrypt(base64EncryptedData);
        }
        catch (Exception e)
        {
            throw new CipherServiceException(Message._705021.getMessage(),
                    Message._705021.getCode(), e);
        }
    }

    /**
     * Encrypts the UTF-8 bytes and decodes the result as UTF-8. decryptToString reverses this by
     * encoding the string as UTF-8 again before decrypting.
     */
    public String encrypt(String value) throws CipherServiceException {
        byte[] encrypted = encrypt(value.getBytes(StandardCharsets.UTF_8));
        return new String(encrypted, StandardCharsets.UTF_8);
    }


    public String decryptToString(String value) throws CipherServiceException
    {
        byte[] decrypted = decrypt(value.getBytes(StandardCharsets.UTF_8));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * m_hasCode tells a caller whether getCode is meaningful. Only the constructors that take a
     * code set it; otherwise getCode returns 0.
     */
    public static class CipherServiceException extends Exception {

        private static final long serialVersionUID = 1L;

        private boolean m_hasCode = false;
        private int m_code = 0;
        CipherServiceException(String message) {
            super(message);
        }
        CipherServiceException(String message, int code) {
            super(message);
            m_hasCode = true;
            m_code = code;
        }
        CipherServiceException(String message, Throwable cause) {
            super(message, cause);
        }
        CipherServiceException(String message, int code, Throwable cause) {
            super(message, cause);
            m_hasCode = true;
            m_code = code;
        }

        public boolean hasCode() {
            return m_hasCode;
        }

        public int getCode() {
            return m_code;
        }
    }
}
