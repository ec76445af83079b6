/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

/**
 * A named query of an entity, served at its path below the entity's path.
 */
public class MetaEntityQuery {

    protected String name;
    protected String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return null == path ? name : path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
