/*
 * Closeable browser handle that can automate a login and report whether it is still running.
 */
package org.nordador.orqa.oauth.browser;

public interface IOAuthBrowser extends AutoCloseable {

    public void automateLogin(String session, String user, String pswd) throws Exception;

    public boolean isAlive();

    @Override
    public void close();
}
