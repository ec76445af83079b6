/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

/**
 * An operation the UI offers, allowed to callers holding its scopes.
 */
public class UIOperationBase extends UIObj {

    protected String[] scopes;

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }
}
