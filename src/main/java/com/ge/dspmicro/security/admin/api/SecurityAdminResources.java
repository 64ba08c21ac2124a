package com.ge.dspmicro.security.admin.api;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the security admin, read from the SecurityAdminMessages resource bundle.
 */
public final class SecurityAdminResources {

    private static final SecurityAdminResources INSTANCE = new SecurityAdminResources();

    /**
     * Loaded once, when the class is initialized.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.security.admin.api.SecurityAdminMessages");

    private SecurityAdminResources() {
    }

    /**
     * Returns the single instance.
     * 
     * @return the messages
     */
    public static SecurityAdminResources getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the message of a key, with its {0}, {1}... placeholders filled.
     * 
     * @param key
     *            the message key
     * @param args
     *            the values of the placeholders
     * @return the message
     */
    public String getString(String key, Object... args) {
        // An unknown key throws MissingResourceException. MessageFormat treats a single quote as
        // an escape, so a message needs '' to show one.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
