/*
 * Holds an entity UI definition as two name-keyed maps, operations and pages, plus the dynamic
 * properties taken from a MetaEntityUI. The list, create and edit pages are looked up in the pages
 * map by those fixed keys.
 */
package jmms.web.ui.model;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.MetaEntityUI;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIObj;
import jmms.core.model.ui.UIOperationBase;

public class UIDef extends UIObj {

    protected Map<String, UIOperationBase> operations;
    protected Map<String, UIComponent> pages;

    public UIDef() {

    }

    public UIDef(MetaEntityUI ui) {

        // A null map from the source is replaced by an empty LinkedHashMap, which keeps insertion
        // order; a non-null map is stored as returned.
        this.operations = null == ui.getOperations() ? new LinkedHashMap<>() : ui.getOperations();

        this.pages = null == ui.getPages() ? new LinkedHashMap<>() : ui.getPages();

        this.dynaProperties = ui.getDynaProperties();
    }

    public UIComponent getList() {
        // Null when pages was never set, as with the no-argument constructor, or when it has no
        // "list" entry.
        return null == pages ? null : pages.get("list");
    }

    public UIComponent getCreate() {
        return null == pages ? null : pages.get("create");
    }

    public UIComponent getEdit() {
        return null == pages ? null : pages.get("edit");
    }

    public Map<String, UIOperationBase> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, UIOperationBase> operations) {
        this.operations = operations;
    }

    public Map<String, UIComponent> getPages() {
        return pages;
    }

    public void setPages(Map<String, UIComponent> pages) {
        this.pages = pages;
    }
}
