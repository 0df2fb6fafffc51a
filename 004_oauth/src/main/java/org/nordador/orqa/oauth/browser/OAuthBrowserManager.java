/*
 * Sends OAuth browser requests to providers registered through the Eclipse extension registry,
 * which are loaded once and cached in registry order. Callers pick interactive or automated mode,
 * and a provider is chosen either because it lists the browser ID or, when the ID is null, because
 * it is the first that supports that mode. A launch runs on a separate thread that is joined for
 * the timeout, so a slow provider yields a TimeoutException. Availability checks use the same
 * lookup but turn every failure into false.
 */
package org.nordador.orqa.oauth.browser;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.nordador.orqa.core.Logger;
import org.nordador.orqa.core.MapUtils;
import org.nordador.orqa.core.StringUtils;

public class OAuthBrowserManager {

  private static final Logger LOG = Logger.getLogger(OAuthBrowserManager.class);
  /**
   * Filled on first use by getBrowserProviders and null until then; it is never reloaded, even if
   * it ends up empty.
   */
  private static Set<IOAuthBrowserProvider> browserProviders;

  public static IOAuthBrowser getAutomatedOAuthBrowser(String url, String browser, long timeout)
      throws Exception {
    return getOAuthBrowser(url, browser, timeout, true);
  }

  public static IOAuthBrowser getInteractiveOAuthBrowser(String url, String browser, long timeout)
      throws Exception {
    return getOAuthBrowser(url, browser, timeout, false);
  }

  public static void validateAutomatedOAuthArgs(String session, String user, String pswd)
      throws IllegalArgumentException {
    // Every value must be non-empty; the first blank one found fails with its label, e.g. a blank
    // user gives "username must be provided for automated OAuth".
    Map<String, String> arguments =
        new MapUtils.MapBuilder().p("secret ID", session).p("username", user).p("password", pswd).build();
    for (Map.Entry<String, String> arg : arguments.entrySet()) {
      if (StringUtils.isEmptyOrNull(arg.getValue())) {
        throw new IllegalArgumentException(
            String.format("%s must be provided for automated OAuth", arg.getKey()));
      }
    }
  }

  public static Set<String> getInteractiveBrowserIDs() {
    // The linked set keeps provider order and drops an ID that more than one provider lists.
    Set<String> browserIDs = new LinkedHashSet<>();
    for (IOAuthBrowserProvider provider : getBrowserProviders()) {
      browserIDs.addAll(provider.getInteractiveBrowserIDs());
    }
    return browserIDs;
  }

  public static Set<String> getAutomatedBrowserIDs() {
    Set<String> browserIDs = new LinkedHashSet<>();
    for (IOAuthBrowserProvider provider : getBrowserProviders()) {
      browserIDs.addAll(provider.getAutomatedBrowserIDs());
    }
    return browserIDs;
  }

  public static String getBrowserDisplayName(String id) {
    // The first provider that returns a non-null name wins; the result is null if no provider
    // knows the ID.
    for (IOAuthBrowserProvider provider : getBrowserProviders()) {
      String name = provider.getBrowserDisplayName(id);
      if (name != null) {
        return name;
      }
    }
    return null;
  }

  public static boolean isInteractiveOAuthBrowserAvailable(String browser) {
    return isOAuthBrowserAvailable(browser, false);
  }

  public static boolean isAutomaticOAuthBrowserAvailable(String browser) {
    return isOAuthBrowserAvailable(browser, true);
  }

  private static boolean isOAuthBrowserAvailable(String browser, boolean automation) {
    try {
      // Lookup errors are suppressed here, so having no matching provider gives null rather than
      // an exception.
      IOAuthBrowserProvider provider = getBrowserProvider(browser, automation, true);
      if (provider == null) {
        return false;
      }
      // With no browser ID, finding a provider that supports the mode is enough.
      if (browser == null) {
        return true;
      }
      return automation
          ? provider.isAutomatableBrowserAvailable(browser)
          : provider.isInteractiveBrowserAvailable(browser);
    } catch (Exception e) {
      // Restores the interrupt flag that catching the exception cleared, so callers can still see
      // it.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      return false;
    }
  }

  private static IOAuthBrowserProvider getBrowserProvider(
      String browser, boolean requiresAutomation, boolean suppressError) throws Exception {
    for (IOAuthBrowserProvider provider : getBrowserProviders()) {
      try {
        if (requiresAutomation) {
          if ((browser != null && provider.getAutomatedBrowserIDs().contains(browser))
              || (browser == null && provider.supportsAutomatedOAuth())) {
            return provider;
          }
        } else {
          if ((browser != null && provider.getInteractiveBrowserIDs().contains(browser))
              || (browser == null && provider.supportsInteractiveOAuth())) {
            return provider;
          }
        }
      } catch (Throwable t) {
        if (t instanceof InterruptedException) {
          throw (InterruptedException) t;
        }
        LOG.error(t.getLocalizedMessage(), t);
      }
    }
    // Availability checks pass true and get null; launches pass false and get an exception that
    // names the mode.
    if (suppressError) {
      return null;
    }
    throw new Exception(
        requiresAutomation
            ? "No automatable OAuth browser provider found"
            : "No OAuth browser provider found");
  }

  private static IOAuthBrowser getOAuthBrowser(
      String url, String browser, long timeout, boolean automation) throws Exception {
    final IOAuthBrowserProvider provider = getBrowserProvider(browser, automation, false);
    final AtomicReference<Exception> error = new AtomicReference<>();
    final AtomicReference<IOAuthBrowser> result = new AtomicReference<>();
    Thread t =
        new Thread() {

          @Override
          public void run() {
            try {
              result.set(
                  automation
                      ? provider.launchAutomatedOAuthBrowser(url, browser, timeout)
                      : provider.launchInteractiveOAuthBrowser(url, browser, timeout));
            } catch (Throwable t) {
              // Errors and other non-Exception throwables are wrapped so the caller always
              // rethrows an Exception.
              if (!(t instanceof Exception)) {
                t = new Exception(t);
              }
              error.set((Exception) t);
            }
          }
        };
    boolean timeoutExceeded = false;
    t.start();
    try {
      // Waits at most timeout milliseconds, and a timeout of 0 waits until the launch ends. E.g. a
      // timeout of 5000 with a 7000 ms launch leaves the thread alive, so timeoutExceeded is true.
      t.join(timeout);
      timeoutExceeded = t.isAlive();
    } finally {
      // Also runs if join is interrupted, so the worker is interrupted rather than left launching.
      if (t.isAlive()) {
        t.interrupt();
      }
    }
    // A failure recorded by the worker takes precedence over the timeout.
    if (error.get() != null) {
      throw error.get();
    }
    if (timeoutExceeded) {
      throw new TimeoutException();
    }
    return result.get();
  }

  /**
   * Synchronized so that concurrent first calls load the extensions only once; a class that fails
   * to instantiate or cast is logged and left out.
   */
  private synchronized static Set<IOAuthBrowserProvider> getBrowserProviders() {
    if (browserProviders != null) {
      return browserProviders;
    }
    browserProviders = new LinkedHashSet<>();
    for (IConfigurationElement provider :
        Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.nordador.orqa.oauth.browser.provider")) {
      try {
        browserProviders.add((IOAuthBrowserProvider) provider.createExecutableExtension("class"));
      } catch (Exception e) {
        LOG.error(e.getLocalizedMessage(), e);
      }
    }
    return browserProviders;
  }
}
