/*
 * Implements the security utility service on top of Java keystores, a signing Signature and a
 * Crypto helper for encryption. The constructor loads the keystore and trust store, then readies
 * the signer from a separate default keystore, then sets up Crypto; every later method reads this
 * state and reloads none of it. The config-property methods read a service's configuration through
 * an injected ConfigurationAdmin, encrypt one property into a suffixed entry and write the copy
 * back, and getDecryptedConfigProperty reads that entry back. Chain validation builds a PKIX path
 * and checks it against the trust store's trusted certificates.
 */
package com.ge.dspmicro.security.admin.impl;

import com.ge.dsp.crypto.commons.Crypto;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtilsImpl implements ISecurityUtils {

    private static Logger _logger = LoggerFactory.getLogger(SecurityUtilsImpl.class);

    private static SecurityAdminResources _resources = SecurityAdminResources.getInstance();

    /**
     * Injected through setConfigAdmin; each config method checks it for null first and fails soft
     * (false or an empty array) when it was never set.
     */
    private ConfigurationAdmin configAdmin;

    /**
     * setCfg only swaps this reference; the stores, signer and Crypto built from the old config
     * stay as they are.
     */
    private SecurityAdminConfig cfg;

    /**
     * Backs getCertificate and getCertificateChain, even for the default alias; the signing key
     * comes from a different store.
     */
    private KeyStore keystore;

    /**
     * Its trusted certificates become the trust anchors for validatePKIXCertChain.
     */
    private KeyStore truststore;

    /**
     * Stays false in the shown code, so chain validation runs no revocation checks.
     */
    private boolean revocationCheck = false;

    /**
     * One object shared by every signData call; it is initialised once with the default private
     * key.
     */
    private Signature signature;

    private Crypto dspCrypto;

    /** Signature algorithm used for signing. */
    private static final String SIGNATURE_ALG = "SHA256withRSA";

    private static final String DEFAULT_KEYSTORE_TYPE = "JKS";

    /**
     * Same text as the interface's TAG, so files and properties marked by either match.
     */
    private static final String ENCRYPTED_CONFIG_SUFFIX = ".encrypted";

    private static final String CERT_TYPE = "X.509";

    private static final String CERT_PATH_VALIDATION_ALG = "PKIX";

    /**
     *
     * Constructor
     * 
     * @param config
     * @throws SecurityUtilsException
     */
    public SecurityUtilsImpl(SecurityAdminConfig config) throws SecurityUtilsException {
        // Save reference to config
        this.cfg = config;

        // The keystore loads before the trust store, so a failure in the first leaves the second
        // unloaded; either failure aborts construction.
        try {
            // Load keystore and trust store
            initializeKeystore();
            initializeTruststore();
        }
        catch (NullPointerException | CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException e) {
            throw new SecurityUtilsException(_resources.getString("SecurityUtilsImpl.cannot_open_keystore"), e);
        }

        // Load Signer
        try {
            // Runs only after both stores loaded; it opens its own default keystore and keeps only
            // the derived Signature.
            initializeSigner();
        }
        catch (GeneralSecurityException | IOException e) {
            throw new SecurityUtilsException(_resources.getString("SecurityUtilsImpl.sign_data_init_failed"), e);
        }

        // Load Crypto
        initializeCrypto();

    }

    /**
     * Initialize DSP-Crypto interface using global settings
     */
    private void initializeCrypto() {

        String encryptionKeystore = cfg.getEncryptionKeystorePath();
        // A null password becomes an empty string, since the Crypto setters take String values.
        String keystorePass = cfg.getEncryptionKeystorePassword() == null ? "" : String.valueOf(cfg.getEncryptionKeystorePassword());
        String alias = cfg.getEncryptionAlias();
        String aliasPassword = cfg.getEncryptionAliasPassword() == null ? "" : String.valueOf(cfg.getEncryptionAliasPassword());

        dspCrypto = new Crypto();
        dspCrypto.setKeyStoreFileName(encryptionKeystore);
        dspCrypto.setKeyStorePassword(keystorePass);
        dspCrypto.setKeyAlias(alias);
        dspCrypto.setKeyPassword(aliasPassword);
        dspCrypto.setKeyStoreType(cfg.getEncryptionKeystoreType());

        // The provider is set only when configured and non-empty; otherwise Crypto keeps whatever
        // provider it selects itself.
        if (cfg.getJceProvider() != null && !cfg.getJceProvider().isEmpty())
            dspCrypto.setProvider(cfg.getJceProvider());

        // Called after every setter so initialisation sees the complete key settings.
        dspCrypto.initialize();
    }

    /**
     * Load the keystore file from disk, using current configuration
     * 
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * 
     */
    private void initializeKeystore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        this.keystore = initializeStore(cfg.getKeyStorePath(), cfg.getKeyStoreType(), cfg.getKeyStorePassword());
    }

    /**
     * Load the trust store file from disk, using current configuration
     * 
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws KeyStoreException
     */
    private void initializeTruststore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        this.truststore = initializeStore(cfg.getTrustStorePath(), cfg.getTrustStoreType(), cfg.getTrustStorePassword());
    }

    /**
     * 
     * @param path
     *            The name of the file that holds the keystore
     * @param type
     *            Java keystore type
     * @param password
     *            Java keystore password
     * @return A loaded Java keystore
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     */
    private KeyStore initializeStore(String path, String type, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore store = null;

        // Try-with-resources closes the file whether load succeeds or throws, and any exception
        // goes up unchanged to the caller.
        try (FileInputStream fis = new FileInputStream(path)) {
            // A null type falls back to JKS; a non-null but unknown type makes getInstance throw
            // KeyStoreException.
            String keyStoreType = (type == null) ? DEFAULT_KEYSTORE_TYPE : type;
            store = KeyStore.getInstance(keyStoreType);
            store.load(fis, password);
        }

        return store;
    }

    /**
     * Initialize the {@link Signature} class to use the default private key.
     * 
     * @throws GeneralSecurityException
     *             if the default private key can't be loaded
     */
    private void initializeSigner() throws GeneralSecurityException, IOException {

        if (_logger.isDebugEnabled()) {
            _logger.debug("Attempting to initialize Signature");
        }

        // Initialize signature
        signature = Signature.getInstance(SIGNATURE_ALG);

        // Use default key credentials from certificate chain
        KeyStore defaultKeystore = initializeStore(cfg.getDefaultKeystorePath(), cfg.getDefaultKeystoreType(), cfg.getDefaultKeystorePassword());

        // retrieve private key from keystore for signature generation
        PrivateKey key = getPrivateKey(defaultKeystore, cfg.getDefaultKeyStoreAlias(), cfg.getDefaultKeyStoreAliasPassword());

        // After initSign, each sign() call resets the object to this signing state, so successive
        // signData calls produce independent signatures.
        signature.initSign(key);
        if (_logger.isDebugEnabled()) {
            _logger.debug("Signature initialized successfully");
        }

    }

    /**
     * Retrieve private key from keystore.
     * 
     * @param store
     *            The keystore holding the private key entry
     * @param alias
     *            The alias for the private key entry
     * @param password
     *            The password for the private key entry
     * @return the private key
     * @throws GeneralSecurityException
     *             if the private key cannot be retrieved
     */
    private PrivateKey getPrivateKey(final KeyStore store, final String alias, final char[] password) throws GeneralSecurityException {

        // Retrieve Private Key
        // --------------------

        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(password);
        PrivateKey key = null;

        try {
            // The entry must be a private-key entry; a secret or trusted-certificate entry under
            // this alias fails the cast.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, protParam);
            key = entry.getPrivateKey();

        }
        catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {

            if (_logger.isDebugEnabled())
                _logger.debug("Error getting private key", e);

            // The exception is rethrown after the debug log so initializeSigner's caller still
            // sees the real cause.
            throw e;
        }

        return key;

    }

    public SecurityAdminConfig getCfg() {
        return cfg;
    }

    public void setCfg(SecurityAdminConfig cfg) {
        this.cfg = cfg;
    }

    @Override
    public X509Certificate getCertificate() {
        // Looks up the default alias in keystore, not in the default keystore the signer was built
        // from.
        return getCertificate(cfg.getDefaultKeyStoreAlias());
    }

    @Override
    public X509Certificate getCertificate(String alias) {
        X509Certificate cert = null;
        try {
            // An unknown alias gives null from the keystore, and the cast passes null through, so
            // callers must handle null.
            cert = (X509Certificate) keystore.getCertificate(alias);
        }
        catch (KeyStoreException e) {
            // Logging the error for posterity, but we're fine with null.
            _logger.error(_resources.getString("SecurityUtilsImpl.get_cert_error"), e);
        }
        return cert;
    }

    @Override
    public X509Certificate[] getCertificateChain() {
        return getCertificateChain(cfg.getDefaultKeyStoreAlias());
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {

        X509Certificate[] certChain = null;
        try {
            Certificate[] certs = keystore.getCertificateChain(alias);
            // No chain is stored for an unknown alias
            if (certs != null) {
                // Copies the generic Certificate array into an X509Certificate array of the same
                // length, so callers get the typed form.
                certChain = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
            }
        }
        catch (KeyStoreException e) {
            // Logging the error for posterity, but we're fine with null.
            _logger.error(_resources.getString("SecurityUtilsImpl.get_cert_error"), e);
        }

        return certChain;
    }

    @Override
    public byte[] signData(byte[] data) {
        try {
            // The whole input goes into one update followed by sign, so each call signs exactly
            // the given bytes.
            signature.update(data);
            return signature.sign();
        }
        catch (SignatureException e) {
            _logger.error(_resources.getString("SecurityUtilsImpl.sign_data_failed"), e);
        }
        // Reached only after a SignatureException was logged, so null means signing failed.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#encrypt(char[])
     */
    @Override
    public String encrypt(char[] plainText) {
        // The char array becomes a String before encryption because the Crypto helper takes String
        // input.
        return dspCrypto.encrypt(String.valueOf(plainText));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#decrypt(java.lang.String)
     */
    @Override
    public char[] decrypt(String encryptedText) {
        // The decrypted String is turned into a char array to match the interface's return type.
        return dspCrypto.decrypt(encryptedText).toCharArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#encryptConfigProperty(java.lang.String, java.lang.String)
     */
    @Override
    public void encryptConfigProperty(final String servicePid, final String propertyName) {
        // Same work as the status variant; the boolean result is discarded.
        encryptConfigPropertyWithStatus(servicePid, propertyName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#encryptConfigPropertyWithStatus(java.lang.String, java.lang.String)
     */
    @Override
    public boolean encryptConfigPropertyWithStatus(final String servicePid, final String propertyName) {
        try {
            // Throwing IOException here sends the missing-service case through the same
            // log-and-return-false path as a configuration read failure.
            if (configAdmin == null)
                throw new IOException("ConfigurationAdmin null");

            // Get configuration properties for specified PID
            Configuration serviceCfg = configAdmin.getConfiguration(servicePid);
            // ConfigurationAdmin returns a configuration even for an unused PID, but its
            // properties stay null until first updated, so such a PID returns false.
            Dictionary<String, Object> origProps = serviceCfg.getProperties();
            if (origProps == null) {
                return false;
            }
            // Works on a copy so the configuration's own dictionary is untouched until update is
            // called.
            Dictionary<String, Object> props = cloneConfigurationsProperties(origProps);

            // On false (missing or empty value) nothing is written back to the configuration.
            if (!encryptConfigPropertyWithStatus(props, servicePid, propertyName)) {
                return false;
            }

            // Set encrypted config property
            serviceCfg.update(props);
            // Reached only after update has stored the copy holding the cleared value and the new
            // encrypted entry.
            return true;
        }
        catch (IOException e) {
            _logger.error(_resources.getString("SecurityUtilsImpl.config_pid_error", servicePid), e);
            return false;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#encryptConfigPropertyWithStatus(java.util.Dictionary, java.lang.String, java.lang.String)
     */
    @Override
    public boolean encryptConfigPropertyWithStatus(Dictionary<String, Object> props, final String servicePid, final String propertyName) {

        // Get property value to encrypt
        String value = (String) props.get(propertyName);
        // The value is cast to String, so the property must hold a String; missing and empty
        // values are both refused.
        if (value == null || value.isEmpty()) {
            return false;
        }

        // Encrypt property value
        _logger.info(_resources.getString("SecurityUtilsImpl.encrypting_property", propertyName));
        // Example: property "password" set to "secret" ends as "password" mapped to "" plus
        // "password.encrypted" mapped to the ciphertext.
        String encryptedValue = encrypt(value.toCharArray());

        // Replace existing property with nothing
        props.put(propertyName, "");
        // Add encrypted property
        props.put(propertyName + ENCRYPTED_CONFIG_SUFFIX, encryptedValue);

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#getDecryptedConfigProperty(java.lang.String, java.lang.String)
     */
    @Override
    public char[] getDecryptedConfigProperty(final String servicePid, final String propertyName) {
        try {
            if (configAdmin == null)
                throw new IOException("ConfigurationAdmin null");

            // get property value from configuration
            Dictionary<String, Object> props = configAdmin.getConfiguration(servicePid).getProperties();
            // Reads only the suffixed entry, so a property stored in plain text and never
            // encrypted yields no value here.
            String value = props == null ? null : (String) props.get(propertyName + ENCRYPTED_CONFIG_SUFFIX);
            if (value != null && value.length() > 0) {
                // Decrypts what encryptConfigPropertyWithStatus stored under propertyName plus the
                // suffix.
                return decrypt(value);
            }
        }
        catch (IOException e) {
            _logger.error(_resources.getString("SecurityUtilsImpl.config_pid_error", servicePid), e);
        }
        // An empty array stands for every failure: no service, unknown PID, no properties, missing
        // or empty entry, or an IOException.
        return new char[0];
    }

    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#bindConfigurationToBundle(java.lang.String, java.lang.String)
     */
    @Override
    public boolean bindConfigurationToBundle(final String configPid, final String bundleLocationIdentifier) {
        // Binding needs no properties, so even an unused PID can be bound.
        Configuration serviceCfg;

        try {
            if (configAdmin == null)
                throw new IOException("ConfigurationAdmin null");

            // Get configuration properties for specified PID
            serviceCfg = configAdmin.getConfiguration(configPid);

            // Set binding for specified PID
            serviceCfg.setBundleLocation(bundleLocationIdentifier);

            // Returns true once setBundleLocation is called; a rejected location would not be
            // caught by the IOException handler.
            return true;

        }
        catch (IOException ee) {
            // We don't check length or null for configPid or bundleLocationIdentifier.
            _logger.error(_resources.getString("SecurityUtilsImpl.bindConfigurationToBundle.error", configPid, bundleLocationIdentifier), ee);
        }

        // Reached only after the IOException branch, either a missing ConfigurationAdmin or a
        // failed lookup.
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ge.dspmicro.security.admin.api.ISecurityUtils#cloneConfigurationsProperties(java.util.Dictionary)
     */
    @Override
    public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> origProps) {
        // Copies key and value references into a new Hashtable; the values themselves are shared
        // with the original, not copied.
        Dictionary<String, Object> props = new Hashtable<>();
        // Collections.list takes a snapshot of the keys, so the loop does not depend on the
        // original's enumeration while copying.
        for (String key : Collections.list(origProps.keys())) {
            props.put(key, origProps.get(key));
        }
        return props;
    }

    @Override
    public PKIXCertPathValidatorResult validatePKIXCertChain(Certificate[] chain) throws CertPathValidatorException {
        // Runs before the try, so a missing trust store raises an unchecked SecurityUtilsException
        // rather than a CertPathValidatorException.
        checkTrustStore();
        try {
            CertPath certPath = getCertPath(chain);
            CertPathValidator cpValidator = CertPathValidator.getInstance(CERT_PATH_VALIDATION_ALG);

            // An untrusted or broken chain throws CertPathValidatorException straight to the
            // caller; only setup errors below are wrapped.
            return (PKIXCertPathValidatorResult) cpValidator.validate(certPath, getPKIXCertValidationParameters());
        }
        catch (CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException ee) {
            // Setup failures such as an unknown algorithm or a trust store with no trusted
            // certificates are wrapped in SecurityUtilsException.
            throw new SecurityUtilsException(_resources.getString("SecurityUtilsImpl.certpath_error"), ee);
        }
    }

    private CertPath getCertPath(Certificate[] certArray) throws CertificateException {
        // The list keeps the array's order, so the chain must run from the end-entity certificate
        // toward the issuer, as PKIX paths expect.
        List<Certificate> certList = Arrays.asList(certArray);
        CertificateFactory cf = CertificateFactory.getInstance(CERT_TYPE);
        return cf.generateCertPath(certList);
    }

    private PKIXParameters getPKIXCertValidationParameters() throws KeyStoreException, InvalidAlgorithmParameterException {
        // Builds trust anchors from every trusted-certificate entry in the trust store; a store
        // with none makes this throw InvalidAlgorithmParameterException.
        PKIXParameters params = new PKIXParameters(truststore);
        params.setRevocationEnabled(revocationCheck);
        return params;

    }

    private void checkTrustStore() {
        // The constructor either loads the trust store or throws, so null is reached only if
        // construction did not complete normally.
        if (truststore == null) {
            throw new SecurityUtilsException(new IllegalStateException(_resources.getString("SecurityUtilsImpl.illegal_state", "truststore")));
        }
    }
}
