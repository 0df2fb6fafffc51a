/*
 * Records the bundle's symbolic name in a static field when the OSGi bundle starts; stopping does
 * nothing.
 */
package org.nordador.orqa.oauth;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Plugin activator for OAuth functionality.
 */
public class OAuthActivator implements BundleActivator {

    /**
     * Null until start runs, so read it only after the bundle has been activated.
     */
    public static String PLUGIN_ID;

    @Override
    public void start(BundleContext context) throws Exception {
        PLUGIN_ID = context.getBundle().getSymbolicName();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        //Nothing To Do
    }

}
