/*
 * Holds a grid component's configuration, with nested types for its toolbar, quick search,
 * category, tree and columns. Nested settings can be replaced whole or created lazily by the
 * name-only setters. The preProcess methods fill in values left empty. The grid builds its query
 * URL from the context entity. Category and TreeSettings derive their link fields from entity
 * relations and default mustSelect and maxLevel. Category.preProcess reads the parent grid's
 * treeSettings, so the tree must be set before the category is processed.
 */
package jmms.web.ui.model;

import java.util.List;

import jmms.core.annotation.UIIgnore;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityQuery;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIObj;
import jmms.core.model.ui.UIOperation;
import jmms.core.model.ui.UIRelation;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.UIProcessable;

import leap.core.validation.annotations.Required;
import leap.lang.Strings;
import leap.lang.convert.StringParsable;
import leap.lang.json.JsonIgnore;

public class UIGrid extends UIComponent implements UIProcessable {

    protected UIRelation relation;
    protected Category   category;
    protected TreeSettings treeSettings;

    protected Boolean    showIndex;
    protected Boolean    showSelection;
    protected Boolean    hideOtherColumns;
    protected List<Column> columns;
    protected Toolbar       toolbar;

    protected Boolean useRelativePath;

    protected String queryUrl;
    protected UIOperation handleOnTitleClick;

    /**
     * Only read by preProcess, which turns it into queryUrl when no URL was given.
     */
    @UIIgnore
    protected String queryName;

    public UIGrid() {

    }

    public UIRelation getRelation() {
        return relation;
    }

    public void setRelation(UIRelation relation) {
        this.relation = relation;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Creates the Category on first use so that a bare entity name is enough. Calling it again
     * only replaces the name and keeps the other category settings.
     */
    public void setCategoryEntity(String name) {
        if(null == this.category) {
            this.category = new Category();
        }
        this.category.setEntityName(name);
    }

    /**
     * Alias of setCategoryEntity.
     */
    public void setCateEntity(String name) {
        this.setCategoryEntity(name);
    }

    public TreeSettings getTreeSettings() {
        return treeSettings;
    }

    public void setTreeSettings(TreeSettings treeSettings) {
        this.treeSettings = treeSettings;
    }

    /**
     * Creates TreeSettings lazily like setCategoryEntity. Its other tree settings survive later
     * calls.
     */
    public void setTreeEntity(String name) {
        if(null == treeSettings) {
            treeSettings = new TreeSettings();
        }
        treeSettings.setEntityName(name);
    }

    /**
     * Alias of setTreeSettings that replaces the whole tree object, including any entity name set
     * earlier through setTreeEntity.
     */
    public void setTree(TreeSettings treeSettings) {
        this.treeSettings = treeSettings;
    }

    public Boolean getShowIndex() {
        return showIndex;
    }

    public void setShowIndex(Boolean showIndex) {
        this.showIndex = showIndex;
    }

    public Boolean getShowSelection() {
        return showSelection;
    }

    public void setShowSelection(Boolean showSelection) {
        this.showSelection = showSelection;
    }

    public Boolean getHideOtherColumns() {
        return hideOtherColumns;
    }

    /**
     * Null means not set and is treated as false.
     */
    public boolean mustGetOtherColumnsHidden() {
        return null == hideOtherColumns ? false : hideOtherColumns.booleanValue();
    }

    public void setHideOtherColumns(Boolean hideOtherColumns) {
        this.hideOtherColumns = hideOtherColumns;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    /**
     * Unlike getToolbar, which may return null, this creates and stores an empty Toolbar on first
     * call, so later calls and getToolbar see the same instance.
     */
    public Toolbar mustGetToolbar() {
        if(null == toolbar) {
            toolbar = new Toolbar();
        }
        return toolbar;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public Boolean getUseRelativePath() {
        return useRelativePath;
    }

    public void setUseRelativePath(Boolean useRelativePath) {
        this.useRelativePath = useRelativePath;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public void setQueryUrl(String queryUrl) {
        this.queryUrl = queryUrl;
    }

    public String getQueryName() {
        return queryName;
    }

    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }

    public UIOperation getHandleOnTitleClick() {
        return handleOnTitleClick;
    }

    public void setHandleOnTitleClick(UIOperation handleOnTitleClick) {
        this.handleOnTitleClick = handleOnTitleClick;
    }

    @Override
    public void preProcess(UIProcessContext context, UIProcessable parent) {
        // Derives the URL only when there is a context entity, no explicit queryUrl, and a
        // queryName, so an explicit URL always wins. For example, entity path "users" and query
        // path "active" give "users/active".
        if (null != context.getEntity() && Strings.isEmpty(queryUrl) && !Strings.isEmpty(queryName)) {
            MetaEntityQuery query = context.getEntity().mustGetQuery(queryName);
            this.queryUrl = context.getEntity().getPath() + "/" + query.getPath();
        }
    }

    public static class Toolbar extends UIObj {
        protected Integer btnSizeBeforeMore;
        protected List<Object> btns;
        protected List<Object> singleBtns;
        protected QuickSearch quicksearch;
        protected List<Object> advanceSearchFields;

        public Integer getBtnSizeBeforeMore() {
            return btnSizeBeforeMore;
        }

        public void setBtnSizeBeforeMore(Integer btnSizeBeforeMore) {
            this.btnSizeBeforeMore = btnSizeBeforeMore;
        }

        public List<Object> getBtns() {
            return btns;
        }

        public void setBtns(List<Object> btns) {
            this.btns = btns;
        }

        public List<Object> getSingleBtns() {
            return singleBtns;
        }

        public void setSingleBtns(List<Object> singleBtns) {
            this.singleBtns = singleBtns;
        }

        public QuickSearch getQuicksearch() {
            return quicksearch;
        }

        public void setQuicksearch(QuickSearch quicksearch) {
            this.quicksearch = quicksearch;
        }

        public List<Object> getAdvanceSearchFields() {
            return advanceSearchFields;
        }

        public void setAdvanceSearchFields(List<Object> advanceSearchFields) {
            this.advanceSearchFields = advanceSearchFields;
        }
    }

    public static class QuickSearch extends UIObj {
        protected String       placeholder;
        protected List<String> fields;

        public String getPlaceholder() {
            return placeholder;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public List<String> getFields() {
            return fields;
        }

        public void setFields(List<String> fields) {
            this.fields = fields;
        }
    }

    /**
     * Links the grid to a category entity. preProcess fills targetField and defaults mustSelect.
     */
    public static class Category extends UIObj implements UIProcessable<UIGrid>{
        @Required
        protected String entityName;
        protected String targetField;
        protected Boolean topEntity;
        protected Boolean mustSelect;


        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getTargetField() {
            return targetField;
        }

        public void setTargetField(String targetField) {
            this.targetField = targetField;
        }

        public Boolean getTopEntity() {
            return topEntity;
        }

        public void setTopEntity(Boolean topEntity) {
            this.topEntity = topEntity;
        }

        public Boolean getMustSelect() {
            return mustSelect;
        }

        public void setMustSelect(Boolean mustSelect) {
            this.mustSelect = mustSelect;
        }

        @Override
        public void preProcess(UIProcessContext context, UIGrid parent) {
            // An explicit targetField is kept. Otherwise it is looked up through the grid's tree
            // entity.
            if(Strings.isEmpty(targetField)) {
                //try use the treeSetting
                TreeSettings tree = parent.getTreeSettings();
                // Needs a tree with an entity name. Without one, or without a single to-one
                // relation from the tree entity to this category entity, targetField stays empty.
                if(null != tree && !Strings.isEmpty(tree.getEntityName())) {
                    MetaEntity target = context.mustGetEntity(tree,tree.getEntityName());
                    MetaRelation relation = target.getSingleToOneRelationForTarget(this.entityName);
                    if(null != relation) {
                        // The relation's local field on the tree entity becomes the field that
                        // references the category.
                        this.targetField = relation.getSingleLocalField();
                    }
                }
            }
            // A top entity makes selection mandatory by default. An explicit mustSelect, including
            // false, is left unchanged.
            if(Boolean.TRUE == topEntity && null == mustSelect) {
                this.mustSelect = true;
            }
        }
    }//sub Category

    /**
     * Describes a tree shown beside the grid. preProcess derives parentField, targetField,
     * mustSelect and maxLevel from the entity relations.
     */
    public static class TreeSettings extends UIObj implements UIProcessable<UIGrid> {

        @Required
        protected String  entityName;
        protected String  parentField;
        protected String  targetField;
        protected Boolean topEntity;
        protected Boolean mustSelect;
        protected Integer maxLevel;

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public String getParentField() {
            return parentField;
        }

        public void setParentField(String parentField) {
            this.parentField = parentField;
        }

        public String getTargetField() {
            return targetField;
        }

        public void setTargetField(String targetField) {
            this.targetField = targetField;
        }

        public Boolean getTopEntity() {
            return topEntity;
        }

        public void setTopEntity(Boolean topEntity) {
            this.topEntity = topEntity;
        }

        public Boolean getMustSelect() {
            return mustSelect;
        }

        public void setMustSelect(Boolean mustSelect) {
            this.mustSelect = mustSelect;
        }

        public Integer getMaxLevel() {
            return maxLevel;
        }

        public void setMaxLevel(Integer maxLevel) {
            this.maxLevel = maxLevel;
        }

        @Override
        public void preProcess(UIProcessContext context, UIGrid parent) {
            // entityName is marked required, and everything below depends on this resolved entity.
            MetaEntity treeEntity = context.mustGetEntity(this,this.entityName);
            //parent field
            MetaRelation relation = treeEntity.getSingleToOneRelationForTarget(this.entityName);
            if(null != relation && Strings.isEmpty(this.parentField)) {
                // Takes the local column of the first join field. For example, a dept entity
                // joined to dept through parentId yields parentField "parentId". An explicit
                // parentField is kept.
                this.parentField  = relation.getJoinFields().get(0).local;
            }

            //target field
            relation = null == context.getEntity() ? null : context.getEntity().getSingleToOneRelationForTarget(this.entityName);
            if(null != relation && Strings.isEmpty(this.targetField)) {
                // The grid entity's local field that points at a tree node becomes targetField,
                // unless one was set.
                this.targetField = relation.getSingleLocalField();
            }

            //must select
            if(Boolean.TRUE == topEntity && null == mustSelect) {
                this.mustSelect = true;
            }

            //max Level
            if(null == this.maxLevel && !treeEntity.isManyToOneSelfReferencing()) {
                this.maxLevel = 1;
            }
        }
    }

    /**
     * Implements StringParsable, so a plain string such as "name" can stand for a whole column
     * whose key is that string.
     */
    public static class Column extends UIObj implements StringParsable{
        protected String           key;
        protected Integer          width;
        protected Integer          minWidth;
        protected Integer          maxWidth;
        protected Boolean          hidden;

        /**
         * Kept out of JSON output. Holds the entity field matched to this column's key.
         */
        @JsonIgnore
        protected MetaField        resolvedField;

        public Column() {
        }

        public Column(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        /**
         * Alias that stores the name as the key.
         */
        public void setName(String name) {
            this.key = name;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public Integer getMinWidth() {
            return minWidth;
        }

        public void setMinWidth(Integer minWidth) {
            this.minWidth = minWidth;
        }

        public Integer getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(Integer maxWidth) {
            this.maxWidth = maxWidth;
        }

        public Boolean getHidden() {
            return hidden;
        }

        public void setHidden(Boolean hidden) {
            this.hidden = hidden;
        }

        public MetaField getResolvedField() {
            return resolvedField;
        }

        public void setResolvedField(MetaField resolvedField) {
            this.resolvedField = resolvedField;
        }

        @Override
        public void parseString(String s) {
            this.key = s;
        }
    }//sub Column
}
