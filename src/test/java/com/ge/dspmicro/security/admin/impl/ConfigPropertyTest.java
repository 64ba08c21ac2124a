/*
 * Tests how SecurityUtilsImpl encrypts, decrypts, clones and binds configuration properties
 * against a real ConfigurationAdmin running in an embedded Felix framework. The framework and one
 * utilities instance are created once for the class and are shared by every test. Each test uses
 * its own PID, so the tests don't read one another's configurations in the shared store.
 */
package com.ge.dspmicro.security.admin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ge.dspmicro.security.admin.example.FelixConfigAdmin;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;

class ConfigPropertyTest {

    private static FelixConfigAdmin felix;

    private static SecurityUtilsImpl utils;

    @BeforeAll
    static void start() throws Exception {
        felix = new FelixConfigAdmin();
        // The instance uses the same test keystores as SecurityUtilsImplTest, so if that config
        // cannot be opened, every test here fails at setup.
        utils = new SecurityUtilsImpl(SecurityUtilsImplTest.config());
        // This has to come before any call that takes a PID; failsWithoutConfigAdmin shows how an
        // instance without it behaves.
        utils.setConfigAdmin(felix.getConfigAdmin());
    }

    @AfterAll
    static void stop() throws Exception {
        felix.close();
    }

    /**
     * getConfiguration creates a configuration when none exists for the PID. The update then
     * replaces its properties with a single "password" entry.
     */
    private static Configuration store(String pid, String password) throws IOException {
        Configuration configuration = felix.getConfigAdmin().getConfiguration(pid);
        configuration.update(new Hashtable<>(Map.of("password", password)));
        return configuration;
    }

    @Test
    void encryptsAndDecryptsAConfigPropertyByPid() throws Exception {
        Configuration configuration = store("secret.pid", "secret");
        assertTrue(utils.encryptConfigPropertyWithStatus("secret.pid", "password"));
        // Encrypting empties the plain value to "" and stores the cipher text under
        // "password.encrypted". The test checks only that the cipher text differs from the plain
        // text, not its exact form.
        assertEquals("", configuration.getProperties().get("password"));
        assertNotEquals("secret", configuration.getProperties().get("password.encrypted"));
        assertEquals("secret", String.valueOf(utils.getDecryptedConfigProperty("secret.pid", "password")));

        Configuration empty = store("empty.pid", "");
        // The change count is recorded to prove that an empty value leads to no update at all, not
        // merely to a false result.
        long changes = empty.getChangeCount();
        assertFalse(utils.encryptConfigPropertyWithStatus("empty.pid", "password"));
        assertEquals(changes, empty.getChangeCount());
        assertNull(empty.getProperties().get("password.encrypted"));
    }

    @Test
    void encryptsSuppliedPropertiesOnly() throws Exception {
        Configuration configuration = store("supplied.pid", "secret");
        // getProperties returns a copy of the stored properties, so any change made to props
        // cannot reach the store by itself.
        Dictionary<String, Object> props = configuration.getProperties();
        assertTrue(utils.encryptConfigPropertyWithStatus(props, "supplied.pid", "password"));
        assertEquals("", props.get("password"));
        // The cipher text decrypts with utils.decrypt, so the dictionary variant uses the same key
        // as encrypt.
        assertEquals("secret", String.valueOf(utils.decrypt((String) props.get("password.encrypted"))));
        // The stored configuration still holds the plain value and no encrypted entry, so the
        // dictionary variant writes nothing back.
        assertEquals("secret", configuration.getProperties().get("password"));
        assertNull(configuration.getProperties().get("password.encrypted"));
    }

    @Test
    void clonesPropertiesWithoutSharingThem() {
        Dictionary<String, Object> original = new Hashtable<>(Map.of("password", "secret"));
        Dictionary<String, Object> clone = utils.cloneConfigurationsProperties(original);
        assertEquals(original, clone);
        // The clone is changed after the equality check, which proves that the two dictionaries
        // don't share state.
        clone.put("password", "");
        assertEquals("secret", original.get("password"));
    }

    @Test
    void bindsAConfigurationToABundleLocation() throws Exception {
        // "bound.pid" was never stored, yet binding is expected to succeed. The location is then
        // read back through a fresh getConfiguration.
        assertTrue(utils.bindConfigurationToBundle("bound.pid", "test:location"));
        assertEquals("test:location", felix.getConfigAdmin().getConfiguration("bound.pid").getBundleLocation());
    }

    @Test
    void failsWithoutConfigAdmin() {
        // This instance never gets a ConfigurationAdmin. Failures show in the return values, false
        // and an empty array, and no exception is thrown.
        SecurityUtilsImpl alone = new SecurityUtilsImpl(SecurityUtilsImplTest.config());
        assertFalse(alone.encryptConfigPropertyWithStatus("secret.pid", "password"));
        assertEquals(0, alone.getDecryptedConfigProperty("secret.pid", "password").length);
    }
}
