/*
 * Stands in for the automation platform's named session, shared by the actions that use it.
 */
package org.nordador.orqa.session;

public abstract class Session {

    public abstract String getName();

    public abstract boolean isClosed();

    public abstract void close();
}
