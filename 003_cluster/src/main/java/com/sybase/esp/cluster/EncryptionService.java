package com.sybase.esp.cluster;

/**
 * An interface to SybaseESP EncryptionService.
 */
public interface EncryptionService
{
    /**
     * Encrypt a byte array.
     *
     * @param clearText Clear-text byte array.
     * @return Encrypted byte array.
     */
    public byte[] encrypt(byte[] clearText);
}
