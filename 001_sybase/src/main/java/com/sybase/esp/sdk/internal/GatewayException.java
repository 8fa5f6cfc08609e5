package com.sybase.esp.sdk.internal;

/**
 * Unchecked exception raised by gateway code.
 *
 */
public class GatewayException extends RuntimeException {
    /**
     * Serializable via RuntimeException; a fixed version id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates an Exception object.
     *
     * @param s
     *            Exception detail message.
     *
     */
    public GatewayException(String s) {
        super(s);
    }

    /**
     * Creates an Exception object.
     *
     * @param message
     *            Exception detail message.
     * @param cause
     *            Throwable object.
     */
    public GatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
