/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

import jmms.core.model.MetaEntityUI;

import leap.lang.Strings;

/**
 * The parts of an entity UI to generate, parsed from the UI's gen text: "*" (or "all") for every
 * part, or names among list, create, edit and delete; empty or "none" for nothing.
 */
public class UIGen {

    protected boolean list;
    protected boolean create;
    protected boolean edit;
    protected boolean delete;

    public static UIGen parse(String s) {
        UIGen gen = new UIGen();
        if (Strings.isEmpty(s) || "none".equalsIgnoreCase(s.trim())) {
            return gen;
        }
        for (String name : Strings.splitCommaOrWhitespaces(s)) {
            if ("*".equals(name) || "all".equalsIgnoreCase(name)) {
                gen.list = gen.create = gen.edit = gen.delete = true;
            } else if ("list".equalsIgnoreCase(name)) {
                gen.list = true;
            } else if ("create".equalsIgnoreCase(name)) {
                gen.create = true;
            } else if ("edit".equalsIgnoreCase(name)) {
                gen.edit = true;
            } else if ("delete".equalsIgnoreCase(name)) {
                gen.delete = true;
            } else {
                throw new IllegalStateException("Invalid gen '" + name + "' in '" + s + "'");
            }
        }
        return gen;
    }

    public boolean isNone() {
        return !list && !create && !edit && !delete;
    }

    public boolean hasList() {
        return list;
    }

    public boolean hasCreate() {
        return create;
    }

    public boolean hasEdit() {
        return edit;
    }

    public boolean hasDelete() {
        return delete;
    }

    /**
     * Sets to null each part of the ui that this gen does not generate.
     */
    public void setDefaultNull(MetaEntityUI ui) {
        if (!list) {
            ui.setList(null);
        }
        if (!create) {
            ui.setCreate(null);
        }
        if (!edit) {
            ui.setEdit(null);
        }
        if (!delete) {
            ui.setDelete(null);
        }
    }
}
