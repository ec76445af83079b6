/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jmms.core.parser.GensParser;

import leap.lang.Strings;

/**
 * An entity of the api, decoded from its file under "entities/".
 */
public class MetaEntity {

    protected String                       name;
    protected String                       title;
    protected String                       path;
    protected Map<String, MetaField>       fields     = new LinkedHashMap<>();
    protected Map<String, MetaRelation>    relations  = new LinkedHashMap<>();
    protected Map<String, MetaEntityQuery> queries    = new LinkedHashMap<>();
    protected Map<String, MetaOperation>   operations = new LinkedHashMap<>();
    protected GensParser.Gens              gens;
    protected Perms                        userPerms;
    protected RowSecurity                  rowSecurity;
    protected MetaEntityUI                 ui;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleOrName() {
        return null == title ? name : title;
    }

    /**
     * The path of the entity's resources below the api base path, "/" and the name in lower case
     * with underscores unless set.
     */
    public String getPath() {
        return null == path ? "/" + Strings.lowerUnderscore(name) : path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Map<String, MetaField> getFields() {
        return fields;
    }

    public void setFields(Map<String, MetaField> fields) {
        this.fields = fields;
    }

    public MetaField getField(String name) {
        return MetaUtils.getIgnoreCase(fields, name);
    }


    public Map<String, MetaRelation> getRelations() {
        return relations;
    }

    public void setRelations(Map<String, MetaRelation> relations) {
        this.relations = relations;
    }

    public MetaRelation getRelation(String name) {
        return MetaUtils.getIgnoreCase(relations, name);
    }


    public MetaRelation mustGetRelation(String name) {
        MetaRelation r = getRelation(name);
        if (null == r) {
            throw new IllegalStateException("Relation '" + name + "' not exists at entity '" + this.name + "'");
        }
        return r;
    }

    /**
     * The one many-to-one relation to the given entity, else null.
     */
    public MetaRelation getSingleToOneRelationForTarget(String target) {
        MetaRelation found = null;
        for (MetaRelation r : relations.values()) {
            if (r.isManyToOne() && r.getTargetEntity().equalsIgnoreCase(target)) {
                if (null != found) {
                    return null;
                }
                found = r;
            }
        }
        return found;
    }

    public boolean isManyToOneSelfReferencing() {
        return relations.values().stream().anyMatch(r -> r.isManyToOne() && r.getTargetEntity().equalsIgnoreCase(name));
    }

    public Map<String, MetaEntityQuery> getQueries() {
        return queries;
    }

    public void setQueries(Map<String, MetaEntityQuery> queries) {
        this.queries = queries;
    }

    public MetaEntityQuery mustGetQuery(String name) {
        MetaEntityQuery q = queries.get(name);
        if (null == q) {
            throw new IllegalStateException("Query '" + name + "' not exists at entity '" + this.name + "'");
        }
        return q;
    }

    public Map<String, MetaOperation> getOperations() {
        return operations;
    }

    public void setOperations(Map<String, MetaOperation> operations) {
        this.operations = operations;
    }

    public List<MetaOperation> getCustomOperations() {
        return new ArrayList<>(operations.values());
    }

    public GensParser.Gens getGens() {
        return gens;
    }

    public void setGens(GensParser.Gens gens) {
        this.gens = gens;
    }

    public Perms getUserPerms() {
        return userPerms;
    }

    public void setUserPerms(Perms userPerms) {
        this.userPerms = userPerms;
    }

    public Perms getUserPermsOrEmpty() {
        return null == userPerms ? new Perms() : userPerms;
    }

    public RowSecurity getRowSecurity() {
        return rowSecurity;
    }

    public void setRowSecurity(RowSecurity rowSecurity) {
        this.rowSecurity = rowSecurity;
    }

    public MetaEntityUI getUi() {
        return ui;
    }

    public void setUi(MetaEntityUI ui) {
        this.ui = ui;
    }

    public boolean hasUIGen() {
        return null != ui && null != ui.getResolvedGen() && !ui.getResolvedGen().isNone();
    }

    /**
     * The scopes a caller must hold for each operation of the entity; an empty array holds none.
     */
    public static class Perms {
        protected String[] createScope = new String[0];
        protected String[] updateScope = new String[0];
        protected String[] deleteScope = new String[0];
        protected String[] findScope   = new String[0];
        protected String[] queryScope  = new String[0];

        public String[] getCreateScope() {
            return createScope;
        }

        public void setCreateScope(String[] createScope) {
            this.createScope = createScope;
        }

        public String[] getUpdateScope() {
            return updateScope;
        }

        public void setUpdateScope(String[] updateScope) {
            this.updateScope = updateScope;
        }

        public String[] getDeleteScope() {
            return deleteScope;
        }

        public void setDeleteScope(String[] deleteScope) {
            this.deleteScope = deleteScope;
        }

        public String[] getFindScope() {
            return findScope;
        }

        public void setFindScope(String[] findScope) {
            this.findScope = findScope;
        }

        public String[] getQueryScope() {
            return queryScope;
        }

        public void setQueryScope(String[] queryScope) {
            this.queryScope = queryScope;
        }
    }

    /**
     * Row level security: the row scopes of each operation.
     */
    public static class RowSecurity {
        protected Perms opsPerms;

        public Perms getOpsPerms() {
            return opsPerms;
        }

        public void setOpsPerms(Perms opsPerms) {
            this.opsPerms = opsPerms;
        }
    }
}
