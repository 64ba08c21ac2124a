package com.ge.dspmicro.security.admin.api;

/**
 * Settings of the security utilities: the keystores, their passwords and aliases.
 */
public class SecurityAdminConfig {

    /** The path of the keystore file. */
    private String keyStorePath;

    /** The type of the keystore (JKS when not set). */
    private String keyStoreType;

    /** The password of the keystore. */
    private char[] keyStorePassword;

    /** The path of the trust store file. */
    private String trustStorePath;

    /** The type of the trust store (JKS when not set). */
    private String trustStoreType;

    /** The password of the trust store. */
    private char[] trustStorePassword;

    /** The path of the keystore that holds the default signing key. */
    private String defaultKeystorePath;

    /** The type of the default keystore (JKS when not set). */
    private String defaultKeystoreType;

    /** The password of the default keystore. */
    private char[] defaultKeystorePassword;

    /** The alias of the default key and certificate. */
    private String defaultKeyStoreAlias;

    /** The password of the default key. */
    private char[] defaultKeyStoreAliasPassword;

    /** The path of the keystore that holds the encryption key. */
    private String encryptionKeystorePath;

    /** The type of the encryption keystore. */
    private String encryptionKeystoreType;

    /** The password of the encryption keystore. */
    private char[] encryptionKeystorePassword;

    /** The alias of the encryption key. */
    private String encryptionAlias;

    /** The password of the encryption key. */
    private char[] encryptionAliasPassword;

    /** The JCE provider used for encryption, the default one when not set. */
    private String jceProvider;

    /**
     * None of these accessors checks its value: null, empty and blank strings are stored and
     * returned as given.
     */
    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /**
     * Returns the stored array itself, so a caller who clears it also clears the password held
     * here.
     */
    public char[] getKeyStorePassword() {
        return keyStorePassword;
    }

    /**
     * Keeps the caller's array without copying it, so later changes to that array show through
     * here. The same holds for every char[] accessor below.
     */
    public void setKeyStorePassword(char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public char[] getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(char[] trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public String getDefaultKeystorePath() {
        return defaultKeystorePath;
    }

    public void setDefaultKeystorePath(String defaultKeystorePath) {
        this.defaultKeystorePath = defaultKeystorePath;
    }

    public String getDefaultKeystoreType() {
        return defaultKeystoreType;
    }

    public void setDefaultKeystoreType(String defaultKeystoreType) {
        this.defaultKeystoreType = defaultKeystoreType;
    }

    public char[] getDefaultKeystorePassword() {
        return defaultKeystorePassword;
    }

    public void setDefaultKeystorePassword(char[] defaultKeystorePassword) {
        this.defaultKeystorePassword = defaultKeystorePassword;
    }

    public String getDefaultKeyStoreAlias() {
        return defaultKeyStoreAlias;
    }

    public void setDefaultKeyStoreAlias(String defaultKeyStoreAlias) {
        this.defaultKeyStoreAlias = defaultKeyStoreAlias;
    }

    public char[] getDefaultKeyStoreAliasPassword() {
        return defaultKeyStoreAliasPassword;
    }

    public void setDefaultKeyStoreAliasPassword(char[] defaultKeyStoreAliasPassword) {
        this.defaultKeyStoreAliasPassword = defaultKeyStoreAliasPassword;
    }

    public String getEncryptionKeystorePath() {
        return encryptionKeystorePath;
    }

    public void setEncryptionKeystorePath(String encryptionKeystorePath) {
        this.encryptionKeystorePath = encryptionKeystorePath;
    }

    public String getEncryptionKeystoreType() {
        return encryptionKeystoreType;
    }

    public void setEncryptionKeystoreType(String encryptionKeystoreType) {
        this.encryptionKeystoreType = encryptionKeystoreType;
    }

    public char[] getEncryptionKeystorePassword() {
        return encryptionKeystorePassword;
    }

    public void setEncryptionKeystorePassword(char[] encryptionKeystorePassword) {
        this.encryptionKeystorePassword = encryptionKeystorePassword;
    }

    public String getEncryptionAlias() {
        return encryptionAlias;
    }

    public void setEncryptionAlias(String encryptionAlias) {
        this.encryptionAlias = encryptionAlias;
    }

    public char[] getEncryptionAliasPassword() {
        return encryptionAliasPassword;
    }

    public void setEncryptionAliasPassword(char[] encryptionAliasPassword) {
        this.encryptionAliasPassword = encryptionAliasPassword;
    }

    public String getJceProvider() {
        return jceProvider;
    }

    public void setJceProvider(String jceProvider) {
        this.jceProvider = jceProvider;
    }
}
