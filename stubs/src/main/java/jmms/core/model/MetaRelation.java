/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A relation of an entity: many-to-one (through its join fields), one-to-many, many-to-many or
 * embedded.
 */
public class MetaRelation {

    protected String          name;
    protected String          title;
    protected String          type;
    protected String          targetEntity;
    protected String          inverseRelationName;
    protected Boolean         expandable;
    protected Boolean         queryable;
    protected List<JoinField> joinFields = new ArrayList<>();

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isManyToOne() {
        return "many-to-one".equalsIgnoreCase(type);
    }

    public boolean isOneToMany() {
        return "one-to-many".equalsIgnoreCase(type);
    }

    public boolean isManyToMany() {
        return "many-to-many".equalsIgnoreCase(type);
    }

    public boolean isEmbedded() {
        return "embedded".equalsIgnoreCase(type);
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getInverseRelationName() {
        return inverseRelationName;
    }

    public void setInverseRelationName(String inverseRelationName) {
        this.inverseRelationName = inverseRelationName;
    }

    public Boolean getExpandable() {
        return expandable;
    }

    public void setExpandable(Boolean expandable) {
        this.expandable = expandable;
    }

    public Boolean getQueryable() {
        return queryable;
    }

    public void setQueryable(Boolean queryable) {
        this.queryable = queryable;
    }

    public List<JoinField> getJoinFields() {
        return joinFields;
    }

    public void setJoinFields(List<JoinField> joinFields) {
        this.joinFields = null == joinFields ? new ArrayList<>() : joinFields;
    }

    /**
     * The local field of a relation joined by one field, else null.
     */
    public String getSingleLocalField() {
        return joinFields.size() == 1 ? joinFields.get(0).local : null;
    }

    /**
     * A local field joined to a field of the target entity.
     */
    public static class JoinField {
        public String local;
        public String target;

        public String getLocal() {
            return local;
        }

        public void setLocal(String local) {
            this.local = local;
        }

        public String getTarget() {
            return target;
        }

        public void setTarget(String target) {
            this.target = target;
        }
    }
}
