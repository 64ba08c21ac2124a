/*
 * Shows each job of the security utilities end to end. It builds a config for the PKCS12 keystores
 * in the folder given as the first argument, all opened with the password given as the second, and
 * constructs SecurityUtilsImpl from it. It prints the default certificate, the subjects of its
 * chain and the trust anchor that validation finds. It then starts an embedded Felix ConfigAdmin
 * and hands it to the utilities. For each further argument it signs the value, round-trips it
 * through encrypt and decrypt, and encrypts it as the "password" property of one configuration,
 * first in a copy and then in the store, before binding that configuration to a bundle location.
 */
package com.ge.dspmicro.security.admin.example;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.impl.SecurityUtilsException;
import com.ge.dspmicro.security.admin.impl.SecurityUtilsImpl;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.service.cm.Configuration;

/**
 * Runs every job of the security utilities as their caller would. Arguments: FOLDER PASSWORD VALUE...
 */
public class SecurityUtilsExample {

    /**
     * Each pass of the loop replaces the properties of this one configuration, so after the run
     * only the last value is stored under it.
     */
    private static final String PID = "example.pid";

    /**
     * Builds the config of the keystores that make-keystores.sh made in a folder.
     * 
     * @param folder
     *            the folder of the keystores
     * @param password
     *            the password of every keystore and key
     * @return the config
     */
    public static SecurityAdminConfig config(String folder, char[] password) {
        // One password opens every keystore and key, so the folder's keystores must all share it.
        // The keystore and the default keystore are the same file, keystore.p12, and the default
        // key is read under alias "node". The JCE provider is left unset.
        SecurityAdminConfig config = new SecurityAdminConfig();
        config.setKeyStorePath(folder + "/keystore.p12");
        config.setKeyStoreType("PKCS12");
        config.setKeyStorePassword(password);
        config.setTrustStorePath(folder + "/truststore.p12");
        config.setTrustStoreType("PKCS12");
        config.setTrustStorePassword(password);
        config.setDefaultKeystorePath(folder + "/keystore.p12");
        config.setDefaultKeystoreType("PKCS12");
        config.setDefaultKeystorePassword(password);
        config.setDefaultKeyStoreAlias("node");
        config.setDefaultKeyStoreAliasPassword(password);
        config.setEncryptionKeystorePath(folder + "/encryption.p12");
        config.setEncryptionKeystoreType("PKCS12");
        config.setEncryptionKeystorePassword(password);
        config.setEncryptionAlias("encryption");
        config.setEncryptionAliasPassword(password);
        return config;
    }

    /**
     * args[0] is the folder and args[1] the password. With fewer than two arguments this throws
     * ArrayIndexOutOfBoundsException before anything is built.
     */
    public static void main(String[] args) throws Exception {
        SecurityUtilsImpl utils;
        try {
            // Only SecurityUtilsException is caught; its message is printed and the process exits
            // with status 1. The return after System.exit lets the compiler see utils as assigned
            // on every path that reaches the code below.
            utils = new SecurityUtilsImpl(config(args[0], args[1].toCharArray()));
        }
        catch (SecurityUtilsException e) {
            System.out.println(e.getMessage());
            System.exit(1);
            return;
        }

        X509Certificate[] chain = utils.getCertificateChain();
        System.out.println("certificate: " + utils.getCertificate().getSubjectX500Principal());
        System.out.println("chain: " + Arrays.stream(chain).map(X509Certificate::getSubjectX500Principal).collect(Collectors.toList()));
        try {
            // A chain the validator rejects is reported through its exception message, and the run
            // goes on to the configuration part.
            System.out.println("trust anchor: " + utils.validatePKIXCertChain(chain).getTrustAnchor().getTrustedCert().getSubjectX500Principal());
        }
        catch (CertPathValidatorException e) {
            System.out.println("chain not valid: " + e.getMessage());
        }

        // Try-with-resources stops the Felix framework when the block ends, including on an
        // exception.
        try (FelixConfigAdmin felix = new FelixConfigAdmin()) {
            utils.setConfigAdmin(felix.getConfigAdmin());
            // The configuration is fetched once, before the loop, and is reused for every value.
            Configuration configuration = felix.getConfigAdmin().getConfiguration(PID);
            // With exactly two arguments the range is empty, so only the binding at the end runs.
            for (String value : Arrays.copyOfRange(args, 2, args.length)) {
                System.out.println("value: \"" + value + "\"");
                System.out.println("signature: " + Base64.getEncoder().encodeToString(utils.signData(value.getBytes(StandardCharsets.UTF_8))));
                String encrypted = utils.encrypt(value.toCharArray());
                System.out.println("encrypted: " + encrypted + ", decrypted: " + String.valueOf(utils.decrypt(encrypted)));

                configuration.update(new Hashtable<>(Map.of("password", value)));
                Dictionary<String, Object> copy = utils.cloneConfigurationsProperties(configuration.getProperties());
                System.out.println("copy encrypted: " + utils.encryptConfigPropertyWithStatus(copy, PID, "password") + " " + copy);
                System.out.println("stored: " + configuration.getProperties());
                // By PID the stored configuration is rewritten. ConfigPropertyTest expects
                // "password" to become "" and the cipher text to go under "password.encrypted",
                // and an empty value to give false with no update, so passing "" as a value prints
                // false.
                System.out.println("stored encrypted: " + utils.encryptConfigPropertyWithStatus(PID, "password") + " " + configuration.getProperties());
                // getDecryptedConfigProperty returns a char array, which String.valueOf turns back
                // into text.
                System.out.println("decrypted: " + String.valueOf(utils.getDecryptedConfigProperty(PID, "password")));
            }
            System.out.println("bound: " + utils.bindConfigurationToBundle(PID, "example:location") + " " + configuration.getBundleLocation());
        }
    }
}
