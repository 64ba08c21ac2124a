package com.ge.dspmicro.security.admin.example;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.cm.impl.Activator;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * An embedded Apache Felix framework running the Apache Felix ConfigAdmin bundle, for the tests and the example.
 */
public class FelixConfigAdmin implements AutoCloseable {

    private final Framework framework;

    private final ConfigurationAdmin configAdmin;

    /**
     * Starts the framework on a temporary storage folder, cleaned on first init, and the ConfigAdmin bundle in it.
     * 
     * @throws Exception
     *             if the framework or the bundle can't be started
     */
    public FelixConfigAdmin() throws Exception {
        Map<String, String> props = new HashMap<>();
        // Every instance uses this same fixed folder, so two instances running at once share one
        // storage.
        props.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "security-felix").getPath());
        // Wipes the folder when the framework first initializes, so configurations from an earlier
        // run don't carry over.
        props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The framework and the library share the ConfigurationAdmin class
        props.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.1");
        framework = new FrameworkFactory().newFramework(props);
        framework.start();

        BundleContext context = framework.getBundleContext();
        // Installs the bundle that holds the ConfigAdmin Activator, found from its code source,
        // and starts it.
        context.installBundle(Activator.class.getProtectionDomain().getCodeSource().getLocation().toString()).start();
        // This must follow start(), because the service is registered only once the bundle is
        // started.
        configAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
    }

    public ConfigurationAdmin getConfigAdmin() {
        return configAdmin;
    }

    /**
     * Stops the framework.
     */
    @Override
    public void close() throws Exception {
        framework.stop();
        // A timeout of 0 waits without limit, so close returns only after the framework has
        // stopped.
        framework.waitForStop(0);
    }
}
