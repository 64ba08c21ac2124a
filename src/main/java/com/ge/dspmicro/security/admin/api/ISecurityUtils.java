package com.ge.dspmicro.security.admin.api;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509Certificate;
import java.util.Dictionary;

/**
 * Contract for signing with the node's default key, looking up certificates and chains by alias,
 * encrypting strings and config properties, and validating PKIX chains against the trust store. An
 * encrypted config property keeps its original key with an empty value, and the ciphertext is
 * stored under the original key plus TAG. For "password" that gives "password" set to "" and
 * "password.encrypted" holding the encrypted text. Readers of encrypted properties must therefore
 * look up the suffixed key, not the original one. The certificate getters declare no checked
 * exceptions, so lookup failures come back as return values: the implementation returns null for
 * an unknown alias. A chain passed to validatePKIXCertChain is checked only against anchors in the
 * trust store, so its root must be imported there.
 */
public interface ISecurityUtils {

    /** Encrypted Config file postfix */
    public static final String TAG = ".encrypted";

    /**
     * Returns the default certificate currently used for signing messages.
     */
    public abstract X509Certificate getCertificate();

    /**
     * Returns the certificate identified by a given alias from the keystore.
     */
    public abstract X509Certificate getCertificate(final String alias);

    /**
     * Returns the default certificate chain for this node.
     */
    public abstract X509Certificate[] getCertificateChain();

    /**
     * Returns the certificate chain identified by a given alias from the keystore.
     */
    public abstract X509Certificate[] getCertificateChain(final String alias);

    /**
     * Signs data using the default key.
     * 
     * @param data
     *            the data to sign.
     * @return a byte array containing the signature.
     */
    public abstract byte[] signData(final byte[] data);

    /**
     * Encrypts supplied data and returns the encrypted data as a String
     * 
     * @param plainText
     *            the data to encrypt
     * @return the encrypted data
     */
    public abstract String encrypt(char[] plainText);

    /**
     * Decrypts supplied encrypted data and returns the decrypted data as a char array
     * 
     * @param encryptedText
     *            the data to decrypt
     * @return the decrypted data
     */
    public abstract char[] decrypt(String encryptedText);

    /**
     * Reads the config property for specified service PID, encrypts the property value and writes it back to the config file.
     * 
     * 
     * @param servicePid
     *            The configurable service name
     * @param propertyName
     *            the property name
     */
    public abstract void encryptConfigProperty(final String servicePid, final String propertyName);

    /**
     * Reads the config property for specified service PID, encrypts the property value and writes it back to the config file.
     * 
     * 
     * @param servicePid
     *            The configurable service name
     * @param propertyName
     *            the property name
     * @return false if cannot encrypt
     */
    public abstract boolean encryptConfigPropertyWithStatus(final String servicePid, final String propertyName);

    /**
     * Encrypts the property value in the supplied properties
     * 
     * 
     * @param props
     *            The properties holding the value
     * @param servicePid
     *            The configurable service name
     * @param propertyName
     *            the property name
     * @return false if cannot encrypt
     */
    public abstract boolean encryptConfigPropertyWithStatus(final Dictionary<String, Object> props, final String servicePid, final String propertyName);

    /**
     * Gets the decrypted value of the config property
     * 
     * @param servicePid
     *            The configurable service name
     * @param propertyName
     *            the property name
     * @return decrypted value
     */
    public char[] getDecryptedConfigProperty(final String servicePid, final String propertyName);

    /**
     * bind config to a specific bundle
     * 
     * @param configPid
     *            Persistent Identifier pid for the config to be bound
     * @param bundleLocationIdentifier
     *            Bundle Location Identifier (BLI) for the bundle to bind to
     * @return true if the binding was set
     */
    public abstract boolean bindConfigurationToBundle(final String configPid, final String bundleLocationIdentifier);

    /**
     * clone a configurations properties
     * 
     * @param origProps
     *            Original properties to be cloned.
     * @return the properties to work on
     */
    public abstract Dictionary<String, Object> cloneConfigurationsProperties(final Dictionary<String, Object> origProps);

    /**
     * Make sure a cert chain is valid PKIX chain. The cert chain that was passed in, must have the Intermediate Certificates, and root cert imported in the
     * trust store
     * 
     * @param chain
     *            the certificate chain to validate
     * @return the validation result
     * @throws CertPathValidatorException
     */
    public PKIXCertPathValidatorResult validatePKIXCertChain(Certificate[] chain) throws CertPathValidatorException;

}
