/*
 * Contract a provider meets so callers can ask which browser IDs it offers for interactive or
 * automated OAuth, check whether a browser is available, and launch one at a URL with a timeout.
 */
package org.nordador.orqa.oauth.browser;

import java.util.Set;

public interface IOAuthBrowserProvider {

  public boolean isInteractiveBrowserAvailable(String browser);

  public boolean isAutomatableBrowserAvailable(String browser);

  public boolean supportsInteractiveOAuth();

  public boolean supportsAutomatedOAuth();

  public IOAuthBrowser launchInteractiveOAuthBrowser(String url, String browser, long timeout)
      throws Exception;

  public IOAuthBrowser launchAutomatedOAuthBrowser(String url, String browser, long timeout)
      throws Exception;

  public Set<String> getInteractiveBrowserIDs();

  public Set<String> getAutomatedBrowserIDs();

  public String getBrowserDisplayName(String browserId);
}
