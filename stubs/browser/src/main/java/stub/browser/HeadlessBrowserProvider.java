/*
 * Stand-in for the OAuth browser providers that the platform's other plug-ins hand to 004_oauth:
 * one headless, automatable browser ("headless"). It opens the authorize page over HTTP, fills in
 * the sign-in form with the user and password it is given, submits it and follows what comes back
 * (a redirect, or a form that posts itself) to the listener that waits for the code.
 */
package stub.browser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordador.orqa.oauth.browser.IOAuthBrowser;
import org.nordador.orqa.oauth.browser.IOAuthBrowserProvider;
import org.nordador.orqa.oauth.browser.OAuthBrowserManager;

public class HeadlessBrowserProvider implements IOAuthBrowserProvider {

    static final String ID = "headless";

    @Override
    public boolean isInteractiveBrowserAvailable(String browser) {
        return false;
    }

    @Override
    public boolean isAutomatableBrowserAvailable(String browser) {
        return ID.equals(browser);
    }

    @Override
    public boolean supportsInteractiveOAuth() {
        return false;
    }

    @Override
    public boolean supportsAutomatedOAuth() {
        return true;
    }

    @Override
    public IOAuthBrowser launchInteractiveOAuthBrowser(String url, String browser, long timeout) {
        throw new UnsupportedOperationException("The headless browser cannot be used interactively");
    }

    @Override
    public IOAuthBrowser launchAutomatedOAuthBrowser(String url, String browser, long timeout) {
        return new HeadlessBrowser(url);
    }

    @Override
    public Set<String> getInteractiveBrowserIDs() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getAutomatedBrowserIDs() {
        return Collections.singleton(ID);
    }

    @Override
    public String getBrowserDisplayName(String browserId) {
        return ID.equals(browserId) ? "Headless browser" : null;
    }

    static class HeadlessBrowser implements IOAuthBrowser {

        private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        private static final Pattern INPUT = Pattern.compile("<input([^>]*)>", Pattern.CASE_INSENSITIVE);
        private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

        private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
        private final String url;
        private volatile boolean alive = true;

        HeadlessBrowser(String url) {
            this.url = url;
        }

        /**
         * Signs in on the page: session is the secret id, which this browser only requires.
         */
        @Override
        public void automateLogin(String session, String user, String pswd) throws Exception {
            try {
                OAuthBrowserManager.validateAutomatedOAuthArgs(session, user, pswd);
                HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
                page = submit(page, user, pswd);
                if (page.statusCode() != 200) {
                    throw new Exception("Sign-in refused (" + page.statusCode() + ")");
                }
                // A page that posts a form by itself (the code for the listener) is followed too.
                if (FORM.matcher(page.body()).find()) {
                    submit(page, user, pswd);
                }
            } catch (Exception e) {
                // The window of a failed sign-in closes.
                alive = false;
                throw e;
            }
        }

        /** Posts the page's form, its text field set to the user and its password field to the password. */
        private HttpResponse<String> submit(HttpResponse<String> page, String user, String pswd) throws Exception {
            Matcher form = FORM.matcher(page.body());
            if (!form.find()) {
                throw new Exception("No form on " + page.uri());
            }
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher input = INPUT.matcher(form.group(2));
            while (input.find()) {
                Map<String, String> attributes = new LinkedHashMap<>();
                Matcher attribute = ATTRIBUTE.matcher(input.group(1));
                while (attribute.find()) {
                    attributes.put(attribute.group(1).toLowerCase(), unescape(attribute.group(2)));
                }
                String type = attributes.getOrDefault("type", "text").toLowerCase();
                if (attributes.containsKey("name")) {
                    fields.put(attributes.get("name"),
                            type.equals("password") ? pswd : type.equals("text") || type.equals("email") ? user : attributes.getOrDefault("value", ""));
                }
            }
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            }
            URI action = page.uri().resolve(unescape(form.group(1)));
            return client.send(HttpRequest.newBuilder(action).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        }

        private static String unescape(String text) {
            return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }

        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public void close() {
            alive = false;
        }
    }
}
