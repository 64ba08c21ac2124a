/*
 * Tests the key and certificate methods of SecurityUtilsImpl against the keystores under
 * src/test/resources/keystores, all opened with "changeit" through the example's config. The
 * keystore is expected to hold a default entry "node" whose chain ends in "root", plus a
 * self-signed entry "self", and the trust store to accept chains that end in root. One instance,
 * built before all tests, is shared because no test changes it; the password tests build their
 * own.
 */
package com.ge.dspmicro.security.admin.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.admin.api.SecurityAdminResources;
import com.ge.dspmicro.security.admin.example.SecurityUtilsExample;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityUtilsImplTest {

    /**
     * This is package-private so that ConfigPropertyTest can reuse it. Each call returns a fresh
     * config, so a test that changes a password affects no other test.
     */
    static SecurityAdminConfig config() {
        return SecurityUtilsExample.config("src/test/resources/keystores", "changeit".toCharArray());
    }

    private static SecurityUtilsImpl utils;

    @BeforeAll
    static void create() {
        utils = new SecurityUtilsImpl(config());
    }

    @Test
    void readsCertificatesByDefaultOrGivenAlias() {
        // getName gives the RFC 2253 form, so the subject reads "CN=Node".
        assertEquals("CN=Node", utils.getCertificate().getSubjectX500Principal().getName());
        X509Certificate self = utils.getCertificate("self");
        assertEquals("CN=Self", self.getSubjectX500Principal().getName());
        assertEquals(self.getSubjectX500Principal(), self.getIssuerX500Principal());
        // An unknown alias is expected to give null, not an exception.
        assertNull(utils.getCertificate("unknown"));
    }

    @Test
    void readsCertificateChainsByDefaultOrGivenAlias() {
        X509Certificate[] chain = utils.getCertificateChain();
        // The default chain is expected to hold the node certificate first and its issuer, root,
        // second.
        assertEquals(2, chain.length);
        assertEquals(utils.getCertificate(), chain[0]);
        assertEquals(utils.getCertificate("root"), chain[1]);
        // A self-signed entry gives a chain of one element.
        assertArrayEquals(new X509Certificate[] { utils.getCertificate("self") }, utils.getCertificateChain("self"));
        assertNull(utils.getCertificateChain("unknown"));
    }

    @Test
    void signsDataWithTheDefaultKey() throws Exception {
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        byte[] signed = utils.signData(data);

        // The signature is expected to be SHA256withRSA made with the default key, so it is
        // checked against the public key of the default certificate.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(utils.getCertificate().getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signed));
        // verify resets the Signature object, so this update starts a new message, "other", which
        // must not match the signature.
        verifier.update("other".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifier.verify(signed));
    }

    @Test
    void encryptsAndDecryptsText() {
        String encrypted = utils.encrypt("secret".toCharArray());
        assertNotEquals("secret", encrypted);
        assertEquals("secret", String.valueOf(utils.decrypt(encrypted)));
    }

    @Test
    void validatesChainsAgainstTheTrustStore() throws Exception {
        // The node chain is expected to end at root as its trust anchor. The self-signed chain has
        // no anchor in the trust store, so its validation throws.
        assertEquals(utils.getCertificate("root"), utils.validatePKIXCertChain(utils.getCertificateChain()).getTrustAnchor().getTrustedCert());
        assertThrows(CertPathValidatorException.class, () -> utils.validatePKIXCertChain(utils.getCertificateChain("self")));
    }

    @Test
    void badPasswordsFailWithTheirMessage() {
        SecurityAdminResources resources = SecurityAdminResources.getInstance();
        SecurityAdminConfig config = config();
        config.setKeyStorePassword("wrong".toCharArray());
        SecurityUtilsException e = assertThrows(SecurityUtilsException.class, () -> new SecurityUtilsImpl(config));
        // The message is compared with the bundle text, so rewording the message doesn't break the
        // test.
        assertEquals(resources.getString("SecurityUtilsImpl.cannot_open_keystore"), e.getMessage());

        SecurityAdminConfig aliasConfig = config();
        aliasConfig.setDefaultKeyStoreAliasPassword("wrong".toCharArray());
        e = assertThrows(SecurityUtilsException.class, () -> new SecurityUtilsImpl(aliasConfig));
        // A wrong key password gets past opening the keystore. The test expects the constructor
        // itself to fail with the sign_data_init_failed message, which means the default key is
        // read when the instance is built.
        assertEquals(resources.getString("SecurityUtilsImpl.sign_data_init_failed"), e.getMessage());
    }
}
