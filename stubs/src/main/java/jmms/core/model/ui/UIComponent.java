/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

import java.util.List;
import java.util.Map;

import leap.lang.Strings;

/**
 * A UI component: its type (ctype), the crud part it serves, the entity it shows and its layout.
 */
public class UIComponent extends UIObj {

    protected String                       ctype;
    protected String                       crud;
    protected String                       entityName;
    protected UIRelation                   fromRelation;
    protected List<Object>                 layout;
    protected Map<String, UIFeature>       features;
    protected Map<String, UIOperation>     onEvents;
    protected Map<String, List<UIOperation>> operations;
    protected Boolean                      embedded$;

    public String getCtype() {
        return ctype;
    }

    public void setCtype(String ctype) {
        this.ctype = ctype;
    }

    public boolean hasCtype() {
        return !Strings.isEmpty(ctype);
    }

    public String getCrud() {
        return crud;
    }

    public void setCrud(String crud) {
        this.crud = crud;
    }

    public boolean isCrudDefined() {
        return !Strings.isEmpty(crud);
    }

    public boolean isCrudCreate() {
        return "create".equalsIgnoreCase(crud);
    }

    public boolean isCrudEdit() {
        return "edit".equalsIgnoreCase(crud);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public UIRelation getFromRelation() {
        return fromRelation;
    }

    public void setFromRelation(UIRelation fromRelation) {
        this.fromRelation = fromRelation;
    }

    public List<Object> getLayout() {
        return layout;
    }

    public void setLayout(List<Object> layout) {
        this.layout = layout;
    }

    public Map<String, UIFeature> getFeatures() {
        return features;
    }

    public void setFeatures(Map<String, UIFeature> features) {
        this.features = features;
    }

    public Map<String, UIOperation> getOnEvents() {
        return onEvents;
    }

    public void setOnEvents(Map<String, UIOperation> onEvents) {
        this.onEvents = onEvents;
    }

    public Map<String, List<UIOperation>> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, List<UIOperation>> operations) {
        this.operations = operations;
    }

    public boolean isEmbedded$() {
        return Boolean.TRUE.equals(embedded$);
    }

    public void setEmbedded$(boolean embedded) {
        this.embedded$ = embedded;
    }
}
