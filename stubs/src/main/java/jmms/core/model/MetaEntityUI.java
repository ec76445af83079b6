/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIGen;
import jmms.core.model.ui.UIObj;
import jmms.core.model.ui.UIOperationBase;

import leap.lang.json.JsonIgnore;

/**
 * The UI of an entity, or of the target of a to-many relation: its gen, field and relation
 * overrides, pages and operations. List, create and edit are the pages "list", "create" and
 * "edit"; delete is the operation "delete".
 */
public class MetaEntityUI extends UIObj {

    protected String                       gen;
    protected Integer                      maxListLength;
    protected Integer                      maxListColumns;
    protected Map<String, MetaField>       fields;
    protected Map<String, Relation>        relations;
    protected Map<String, UIComponent>     pages;
    protected Map<String, UIOperationBase> operations;

    @JsonIgnore
    protected UIGen                        resolvedGen;
    @JsonIgnore
    protected Object                       resolvedDef;
    @JsonIgnore
    protected Map<String, MetaField>       mergedFields;

    public String getGenerates() {
        return gen;
    }

    public void setGen(String gen) {
        this.gen = gen;
    }

    public UIGen getResolvedGen() {
        return resolvedGen;
    }

    public void setResolvedGen(UIGen resolvedGen) {
        this.resolvedGen = resolvedGen;
    }

    public Object getResolvedDef() {
        return resolvedDef;
    }

    public void setResolvedDef(Object resolvedDef) {
        this.resolvedDef = resolvedDef;
    }

    public Integer getMaxListLength() {
        return maxListLength;
    }

    public void setMaxListLength(Integer maxListLength) {
        this.maxListLength = maxListLength;
    }

    public Integer getMaxListColumns() {
        return maxListColumns;
    }

    public void setMaxListColumns(Integer maxListColumns) {
        this.maxListColumns = maxListColumns;
    }

    public Map<String, MetaField> getFields() {
        return fields;
    }

    public void setFields(Map<String, MetaField> fields) {
        this.fields = fields;
    }

    public Map<String, Relation> getRelations() {
        return relations;
    }

    public void setRelations(Map<String, Relation> relations) {
        this.relations = relations;
    }

    public boolean hasRelation(String name) {
        return null != relations && null != relations.get(name);
    }

    public Relation mustGetRelation(String name) {
        if (null == relations) {
            relations = new LinkedHashMap<>();
        }
        return relations.computeIfAbsent(name, Relation::new);
    }

    public MetaEntityUI mustGetRelationUI(String name) {
        Relation r = mustGetRelation(name);
        if (null == r.getUi()) {
            r.setUi(new MetaEntityUI());
        }
        return r.getUi();
    }

    public Map<String, UIComponent> getPages() {
        return pages;
    }

    public void setPages(Map<String, UIComponent> pages) {
        this.pages = pages;
    }

    public Map<String, UIComponent> mustGetPages() {
        if (null == pages) {
            pages = new LinkedHashMap<>();
        }
        return pages;
    }

    public UIComponent getPage(String name) {
        return null == pages || null == name ? null : pages.get(name);
    }

    public boolean hasPage(String name) {
        return null != getPage(name);
    }

    public Map<String, UIOperationBase> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, UIOperationBase> operations) {
        this.operations = operations;
    }

    public UIComponent getList() {
        return getPage("list");
    }

    public void setList(UIComponent c) {
        setPage("list", c);
    }

    public UIComponent getCreate() {
        return getPage("create");
    }

    public void setCreate(UIComponent c) {
        setPage("create", c);
    }

    public UIComponent getEdit() {
        return getPage("edit");
    }

    public void setEdit(UIComponent c) {
        setPage("edit", c);
    }

    public UIOperationBase getDelete() {
        return null == operations ? null : operations.get("delete");
    }

    public void setDelete(UIOperationBase op) {
        if (null != op) {
            if (null == operations) {
                operations = new LinkedHashMap<>();
            }
            operations.put("delete", op);
        } else if (null != operations) {
            operations.remove("delete");
        }
    }

    protected void setPage(String name, UIComponent c) {
        if (null != c) {
            mustGetPages().put(name, c);
        } else if (null != pages) {
            pages.remove(name);
        }
    }

    public boolean hasMergedField(String name) {
        return null != mergedFields && mergedFields.containsKey(name);
    }

    public MetaField getMergedField(String name) {
        return null == mergedFields ? null : mergedFields.get(name);
    }

    /**
     * Merges each field override of this ui, and of its relation uis, onto the field of the entity
     * it shows: the host calls this once entities and uis are read.
     */
    public void mergeFields(MetaApi api, MetaEntity entity) {
        if (null != fields) {
            mergedFields = new LinkedHashMap<>();
            fields.forEach((name, f) -> {
                MetaField base = entity.getField(name);
                if (null != base && null != f) {
                    mergedFields.put(base.getName(), base.merge(f));
                }
            });
        }
        if (null != relations) {
            relations.forEach((name, r) -> {
                MetaRelation relation = entity.getRelation(name);
                if (null != r.getUi() && null != relation) {
                    r.getUi().mergeFields(api, api.getEntity(relation.getTargetEntity()));
                }
            });
        }
    }

    /**
     * Adds what the given ui sets onto this one.
     */
    public void applyExtension(MetaEntityUI ext) {
        if (null != ext.gen) {
            gen = ext.gen;
        }
        if (null != ext.maxListLength) {
            maxListLength = ext.maxListLength;
        }
        if (null != ext.maxListColumns) {
            maxListColumns = ext.maxListColumns;
        }
        fields = MetaUtils.putAll(fields, ext.fields);
        mergedFields = MetaUtils.putAll(mergedFields, ext.mergedFields);
        pages = MetaUtils.putAll(pages, ext.pages);
        operations = MetaUtils.putAll(operations, ext.operations);
        if (null != ext.relations) {
            ext.relations.forEach((name, r) -> {
                Relation rel = mustGetRelation(name);
                if (null == rel.getUi()) {
                    rel.setUi(r.getUi());
                } else if (null != r.getUi()) {
                    rel.getUi().applyExtension(r.getUi());
                }
            });
        }
        if (null != ext.dynaProperties) {
            mustGetDynaProperties().putAll(ext.dynaProperties);
        }
        if (null != ext.evals) {
            evals = MetaUtils.putAll(evals, ext.evals);
        }
    }



    /**
     * The ui settings of one relation.
     */
    public static class Relation {

        protected String       name;
        protected MetaEntityUI ui;

        public Relation() {
        }

        public Relation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public MetaEntityUI getUi() {
            return ui;
        }

        public void setUi(MetaEntityUI ui) {
            this.ui = ui;
        }
    }
}
