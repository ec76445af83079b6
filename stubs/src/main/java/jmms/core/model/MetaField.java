/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;

/**
 * A field of an entity, or a ui override of one (where unset properties stay null).
 */
public class MetaField {

    protected String  name;
    protected String  title;
    protected String  type;
    protected Integer length;
    protected Integer width;
    protected String  meaning;
    protected String  input;
    protected String  value;
    protected Boolean identity;
    protected Boolean unique;
    protected Boolean internal;
    protected Boolean meta;
    protected Boolean redundant;
    protected Boolean persistent;
    protected Boolean filterable;
    protected Boolean creatable;
    protected Boolean updatable;
    protected Boolean selectable;
    protected Boolean list;
    protected Boolean createForm;
    protected Boolean editForm;
    protected Boolean createFormNewLine;
    protected Boolean editFormNewLine;
    protected Boolean createFormOneLine;
    protected Boolean editFormOneLine;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean getFilterable() {
        return filterable;
    }

    public void setFilterable(Boolean filterable) {
        this.filterable = filterable;
    }

    public Boolean getCreatable() {
        return creatable;
    }

    public void setCreatable(Boolean creatable) {
        this.creatable = creatable;
    }

    public Boolean getUpdatable() {
        return updatable;
    }

    public void setUpdatable(Boolean updatable) {
        this.updatable = updatable;
    }

    public Boolean getSelectable() {
        return selectable;
    }

    public void setSelectable(Boolean selectable) {
        this.selectable = selectable;
    }

    public Boolean getList() {
        return list;
    }

    public void setList(Boolean list) {
        this.list = list;
    }

    public Boolean getCreateForm() {
        return createForm;
    }

    public void setCreateForm(Boolean createForm) {
        this.createForm = createForm;
    }

    public Boolean getEditForm() {
        return editForm;
    }

    public void setEditForm(Boolean editForm) {
        this.editForm = editForm;
    }

    public boolean isIdentity() {
        return Boolean.TRUE.equals(identity);
    }

    public void setIdentity(Boolean identity) {
        this.identity = identity;
    }

    public boolean isUnique() {
        return Boolean.TRUE.equals(unique);
    }

    public void setUnique(Boolean unique) {
        this.unique = unique;
    }

    public boolean isInternal() {
        return Boolean.TRUE.equals(internal);
    }

    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public boolean isMeta() {
        return Boolean.TRUE.equals(meta);
    }

    public void setMeta(Boolean meta) {
        this.meta = meta;
    }

    public boolean isRedundant() {
        return Boolean.TRUE.equals(redundant);
    }

    public void setRedundant(Boolean redundant) {
        this.redundant = redundant;
    }

    public boolean isCreateFormNewLine() {
        return Boolean.TRUE.equals(createFormNewLine);
    }

    public void setCreateFormNewLine(Boolean createFormNewLine) {
        this.createFormNewLine = createFormNewLine;
    }

    public boolean isEditFormNewLine() {
        return Boolean.TRUE.equals(editFormNewLine);
    }

    public void setEditFormNewLine(Boolean editFormNewLine) {
        this.editFormNewLine = editFormNewLine;
    }

    public boolean isCreateFormOneLine() {
        return Boolean.TRUE.equals(createFormOneLine);
    }

    public void setCreateFormOneLine(Boolean createFormOneLine) {
        this.createFormOneLine = createFormOneLine;
    }

    public boolean isEditFormOneLine() {
        return Boolean.TRUE.equals(editFormOneLine);
    }

    public void setEditFormOneLine(Boolean editFormOneLine) {
        this.editFormOneLine = editFormOneLine;
    }

    public boolean isPersistent() {
        return !Boolean.FALSE.equals(persistent);
    }

    public void setPersistent(Boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Returns a copy of this field with every property the override sets taken from it.
     */
    public MetaField merge(MetaField override) {
        MetaField merged = new MetaField();
        for (BeanProperty bp : BeanType.of(MetaField.class).getProperties()) {
            if (bp.isField()) {
                Object v = bp.getReflectField().getValue(override, false);
                bp.getReflectField().setValue(merged, null != v ? v : bp.getReflectField().getValue(this, false));
            }
        }
        return merged;
    }
}
