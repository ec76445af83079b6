/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import leap.lang.Arrays2;

/**
 * A menu item: it opens a url, or stands for an entity, a relation or a page to be resolved.
 */
public class UIMenu extends UIObj {

    protected String       id;
    protected String       title;
    protected String       url;
    protected String       entity;
    protected String       entities;
    protected String       relation;
    protected String       page;
    protected String       accessMode;
    protected String[]     scopes;
    protected Boolean      generated;
    protected List<UIMenu> children;

    public UIMenu() {
    }

    public UIMenu(String page, String title) {
        this.page = page;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getEntities() {
        return entities;
    }

    public void setEntities(String entities) {
        this.entities = entities;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    /**
     * Adds the scopes not held yet.
     */
    public void addScopes(String[] scopes) {
        if (Arrays2.isEmpty(scopes)) {
            return;
        }
        Set<String> all = new LinkedHashSet<>();
        if (null != this.scopes) {
            Collections.addAll(all, this.scopes);
        }
        Collections.addAll(all, scopes);
        this.scopes = all.toArray(new String[0]);
    }

    public boolean isGenerated() {
        return Boolean.TRUE.equals(generated);
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public List<UIMenu> getChildren() {
        return children;
    }

    public void setChildren(List<UIMenu> children) {
        this.children = children;
    }
}
