/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

/**
 * An api operation: of the api itself, or a custom one of an entity (then entity is its name).
 */
public class MetaOperation {

    protected String   id;
    protected String   entity;
    protected String   path;
    protected String[] scopes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    @Override
    public String toString() {
        return id + (null == path ? "" : " " + path);
    }
}
