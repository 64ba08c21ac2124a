package com.ge.dspmicro.security.admin.impl;

/**
 * Unchecked exception thrown when the security utilities cannot be set up or used.
 */
public class SecurityUtilsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what failed
     * @param cause
     *            the cause of the failure
     */
    public SecurityUtilsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     *            the cause of the failure
     */
    public SecurityUtilsException(Throwable cause) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }
}
