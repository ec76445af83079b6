/*
 * Fills in defaults for a grid UI component from the entity metadata in the processing context and
 * the injected list configuration. Processing runs in a fixed sequence: entity name and defaults,
 * then the column list, then the toolbar. Columns come from a filtered list of entity fields. An
 * explicit column list is kept and may be padded with hidden columns; otherwise columns are built
 * from the fields up to a configured cap. Each column whose width is unset gets width limits
 * chosen from its field's JDBC type and meaning. The toolbar step marks search fields filterable
 * on the shared entity metadata and adds default create, edit and delete buttons for the pages the
 * entity UI defines.
 */
package jmms.web.ui.comps;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIFeature;
import jmms.core.model.ui.UIOperation;
import jmms.core.model.ui.UIRelation;
import jmms.web.ui.UIListConfig;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.model.UIGrid;

import leap.core.annotation.Inject;
import leap.lang.Objects2;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.jdbc.JdbcType;
import leap.lang.jdbc.JdbcTypes;
import leap.orm.mapping.EntityMapping;
import leap.orm.mapping.FieldMapping;

public class UIGridProcessor extends AbstractUICompProcessor<UIGrid> {

    /**
     * Supplies the fallback values used throughout: default component type, length and column
     * caps, the button count before the overflow menu, and per-type column widths.
     */
    @Inject
    protected UIListConfig config;

    @Override
    public Class<? extends UIComponent> getComponentClass(String type) {
        // Returns UIGrid whatever type string is requested.
        return UIGrid.class;
    }

    @Override
    protected void doProcessSingleComponent(UIProcessContext context, UIGrid grid) {
        ensureEntityName(context, grid);
        initDefaults(context, grid);
        processColumns(context, grid);
        // Runs last, so the decision to hide row selection is made from the final toolbar button
        // list.
        processToolbar(context, grid);
    }

    protected void initDefaults(UIProcessContext context, UIGrid grid) {

        // Each default is applied only when the grid leaves it unset, so explicit settings
        // survive.
        if (!grid.hasCtype()) {
            grid.setCtype(config.getDefaultComponent());
        }

        if (Strings.isBlank(grid.getEntityName())) {
            grid.setEntityName(context.getEntity().getName());
        }

        // When the grid is reached through a relation and declares neither relation, one
        // UIRelation built from the context's source entity and relation name is stored as both
        // fromRelation and relation, and paths are marked relative.
        if (context.isFromRelation() && null == grid.getFromRelation() && null == grid.getRelation()) {
            UIRelation relation = new UIRelation();
            relation.setName(context.getFromRelation().getName());
            relation.setEntityName(context.getFromEntity().getName());
            relation.setSourceEntityName(context.getFromEntity().getName());
            grid.setFromRelation(relation);
            grid.setRelation(relation);
            grid.setUseRelativePath(true);
        }

    }

    protected void processColumns(UIProcessContext context, UIGrid grid) {
        // The filtered field list is computed even when columns are given explicitly, because
        // processListColumns uses it to add hidden columns.
        List<MetaField> fields = autoGridFields(context);

        // A non-empty explicit column list is kept and only padded; a null or empty one is
        // replaced by generated columns.
        if (null != grid.getColumns() && !grid.getColumns().isEmpty()) {
            processListColumns(fields, grid);
        } else {
            grid.setColumns(newListColumns(context, fields, grid));
        }

        // Covers every column, including padded hidden ones, so each can get width limits.
        grid.getColumns().forEach(c -> processColumn(context, c));

    }

    protected void processToolbar(UIProcessContext context, UIGrid grid) {
        UIGrid.Toolbar toolbar = grid.getToolbar();
        // A missing toolbar is created first so the search and button steps below can write to it.
        if (null == toolbar) {
            toolbar = new UIGrid.Toolbar();
            grid.setToolbar(toolbar);
        }
        autoFilterableSearchFields(context, toolbar);
        autoCreateToolbarBtns(context, grid, toolbar);

        //no buttons, or only "create": hide selection
        if (toolbar.getBtns().isEmpty() || (toolbar.getBtns().size() == 1 && toolbar.getBtns().get(0).equals("create"))) {
            grid.setShowSelection(false);
        }

        // Null means unset; an explicit value, including zero, is kept.
        if (null == toolbar.getBtnSizeBeforeMore()) {
            toolbar.setBtnSizeBeforeMore(config.getDefaultBtnSizeBeforeMore());
        }
    }

    protected void autoFilterableSearchFields(UIProcessContext context, UIGrid.Toolbar toolbar) {
        // Each quick-search field must exist directly on the context entity, or an
        // IllegalStateException stops processing. Its filterable flag becomes true only when it is
        // null, so an explicit false stays.
        if (null != toolbar.getQuicksearch() && null != toolbar.getQuicksearch().getFields()) {
            for (String field : toolbar.getQuicksearch().getFields()) {
                MetaField f = context.getEntity().getFields().get(field);
                if (null == f) {
                    throw new IllegalStateException("QuickSearchField '" + field + "' not exits in Entity '" + context.getEntity().getName() + "'");
                }
                if (null == f.getFilterable()) {
                    f.setFilterable(true);
                }
            }
        }

        filterableAdvanceSearchFields(context, toolbar.getAdvanceSearchFields());

    }

    /**
     * Entries are field names or nested lists of entries, which are handled recursively. A name
     * "rel.field" is resolved by finding relation "rel" on the context entity and then the field
     * on that relation's target entity; only the first two dot-separated parts are read.
     */
    protected void filterableAdvanceSearchFields(UIProcessContext context, List<Object> fields) {
        if (null == fields || fields.size() <= 0) {
            return;
        }

        for (Object field : fields) {
            // Reset for each entry, so one entry's relation lookup does not carry over to the
            // next.
            MetaEntity metaEntity = context.getEntity();
            if (field instanceof String) {
                String[] fieldSplit = Strings.split(field.toString(), ".");

                MetaField f;
                if (fieldSplit.length > 1) {
                    MetaRelation metaRelation = metaEntity.getRelations().get(fieldSplit[0]);
                    if (null == metaRelation) {
                        throw new IllegalStateException("AdvanceSearchField " + " '" + field + "': relation '" + fieldSplit[0] + "' not exits in Entity '" + metaEntity.getName() + "'");
                    }
                    metaEntity = context.getEntity(metaRelation.getTargetEntity());
                    f = metaEntity.getFields().get(fieldSplit[1]);
                } else {
                    f = metaEntity.getFields().get((String) field);
                }

                if (null == f) {
                    throw new IllegalStateException("AdvanceSearchField " + " '" + field + "' not exits in Entity '" + metaEntity.getName() + "'");
                }
                if (null == f.getFilterable()) {
                    f.setFilterable(true);
                }
            } else if (field instanceof List) {
                filterableAdvanceSearchFields(context, Converts.convert(field, List.class));
            }
        }
    }

    @SuppressWarnings("all")
    protected void autoCreateToolbarBtns(UIProcessContext context, UIGrid grid, UIGrid.Toolbar toolbar) {
        // Buttons are generated only when the list is null; an empty list or one set from
        // operations is left untouched. "create" is added only when the entity UI defines a create
        // page.
        if (null == toolbar.getBtns()) {
            List btns = new ArrayList<>();

            if (null != context.getUi().getCreate()) {
                btns.add("create");
            }

            toolbar.setBtns(btns);
        }

        // Row buttons follow the same rule: "edit" and "del" are added when the UI defines edit
        // and delete respectively.
        if (null == toolbar.getSingleBtns()) {
            List btns = new ArrayList<>();

            if (context.getUi().getEdit() != null) {
                btns.add("edit");
            }
            if (context.getUi().getDelete() != null) {
                btns.add("del");
            }
            toolbar.setSingleBtns(btns);
        }

    }

    /**
     * Returns the fields eligible as list columns, in the entity's field iteration order. An
     * explicit list flag on the field decides the outcome. When that flag is null, the field is
     * dropped if it is an identity, non-persistent, internal, meta, redundant, not selectable, a
     * join field, mapped to a non-simple data type, or longer than the max list length.
     */
    protected List<MetaField> autoGridFields(UIProcessContext context) {
        MetaEntityUI ui = context.getUi();

        List<MetaField> fields = new ArrayList<>();

        //Add fields
        int maxListLength = Objects2.firstNotNull(ui.getMaxListLength(), config.getMaxLength());

        for (MetaField f : context.getEntity().getFields().values()) {

            // May be null for an unmapped field, in which case the data-type check is skipped.
            FieldMapping fm = context.getMapping().tryGetFieldMapping(f.getName());

            // A merged field from the UI replaces the entity field for both the checks and the
            // returned list.
            if (ui.hasMergedField(f.getName())) {
                f = ui.getMergedField(f.getName());
            }

            Boolean b = f.getList();

            if (b == Boolean.FALSE ||
                    (b == null &&
                            (f.isIdentity() || !f.isPersistent() ||
                                    f.isInternal() || f.isMeta() || f.isRedundant() ||
                                    f.getSelectable() == Boolean.FALSE || isJoinField(context, f) ||
                                    (null != fm && !fm.getDataType().isSimpleType()) ||
                                    (null != f.getLength() && f.getLength() > maxListLength)
                            ))) {
                continue;
            }

            fields.add(f);
        }

        // If every field was filtered out, the mapping's key fields are used instead.
        if (fields.isEmpty()) {
            for (String name : context.getMapping().getKeyFieldNames()) {
                fields.add(context.getEntity().getField(name));
            }
        }

        return fields;
    }

    protected List<UIGrid.Column> newListColumns(UIProcessContext context, List<MetaField> fields, UIGrid grid) {
        List<UIGrid.Column> columns = new ArrayList<>();

        // A cap of zero or less means no limit. Example: with a cap of 3 and five fields, only
        // three columns are returned; if mustGetOtherColumnsHidden() is true, all five are
        // returned with the last two hidden.
        int maxListColumns = Objects2.firstNotNull(context.getUi().getMaxListColumns(), config.getMaxColumns());

        for (MetaField f : fields) {
            UIGrid.Column c = new UIGrid.Column(f.getName());

            if (maxListColumns > 0 && columns.size() >= maxListColumns) {
                if (!grid.mustGetOtherColumnsHidden()) {
                    return columns;
                }
                c.setHidden(true);
            }

            c.setResolvedField(f);

            columns.add(c);
        }

        return columns;
    }

    /**
     * Only when mustGetOtherColumnsHidden() is true, appends a hidden column after the given ones
     * for each eligible field whose name matches no column key. This writes into the grid's own
     * column list, which must therefore be modifiable.
     */
    protected void processListColumns(List<MetaField> fields, UIGrid grid) {
        if (grid.mustGetOtherColumnsHidden()) {
            fields.forEach(f -> {
                boolean has = false;

                for (int i = 0; i < grid.getColumns().size(); i++) {
                    if (f.getName().equals(grid.getColumns().get(i).getKey())) {
                        has = true;
                    }
                }

                if (!has) {
                    UIGrid.Column c = new UIGrid.Column(f.getName());
                    c.setHidden(true);
                    grid.getColumns().add(c);
                }
            });
        }
    }

    /**
     * A column key may be a field name or a column name, and the field name is tried first. A
     * column with no mapping or no matching entity field keeps its settings, and an explicit width
     * skips the automatic limits.
     */
    protected void processColumn(UIProcessContext context, UIGrid.Column c) {

        MetaEntity e = context.getEntity();
        EntityMapping em = context.getMapping();

        FieldMapping fm = em.tryGetFieldMapping(c.getKey());
        if (null == fm) {
            fm = em.tryGetFieldMappingByColumn(c.getKey());
        }

        if (null == fm) {
            return;
        }

        MetaField field = e.getField(fm.getFieldName());
        if (null == field) {
            return;
        }

        JdbcType type = JdbcTypes.forTypeCode(fm.getColumn().getTypeCode());

        if (null == c.getWidth()) {
            autoWidth(field, fm, type, c);
        }

    }

    /**
     * A positive field width is copied to the column. A zero or negative one is not copied but
     * still stops all other automatic sizing.
     */
    protected void autoWidth(MetaField f, FieldMapping fm, JdbcType type, UIGrid.Column c) {

        if (null != f.getWidth()) {
            if (f.getWidth() > 0) {
                c.setWidth(f.getWidth());
            }
            return;
        }

        //title,min-width
        if ((null != c.getMinWidth() && c.getMinWidth() > 0) || !"title".equalsIgnoreCase(f.getMeaning())) {

            //max-width
            if ((null != c.getMaxWidth() && c.getMaxWidth() > 0)) {
                // A column that already has a positive max width keeps it.
                return;
            }

            //number (boolean columns are numeric in JDBC and get the boolean width below)
            if (type.getKind().isNumeric() && !isBooleanType(f, type)) {
                // Each type's max is skipped when the column's min width already reaches it. For
                // example, with a number max of 100, a min width of 120 leaves the max unset,
                // while a min width of 80 sets it to 100.
                if (null == c.getMinWidth() || c.getMinWidth() < config.getNumberMaxWidth()) {
                    c.setMaxWidth(config.getNumberMaxWidth());
                }
                return;
            }

            //boolean
            if (isBooleanType(f, type)) {
                if (null == c.getMinWidth() || c.getMinWidth() < config.getBooleanMaxWidth()) {
                    c.setMaxWidth(config.getBooleanMaxWidth());
                }
                return;
            }

            //user
            if ("createdBy".equalsIgnoreCase(f.getMeaning()) || "updatedBy".equalsIgnoreCase(f.getMeaning())) {
                if (null == c.getMinWidth() || c.getMinWidth() < config.getUserMaxWidth()) {
                    c.setMaxWidth(config.getUserMaxWidth());
                }
                return;
            }

            //date
            if (type.getKind().isTemporal()) {
                // Only TIMESTAMP gets the datetime width; every other temporal code gets the date
                // width.
                if (type.getCode() == Types.TIMESTAMP) {
                    if (null == c.getMinWidth() || c.getMinWidth() < config.getDatetimeMaxWidth()) {
                        c.setMaxWidth(config.getDatetimeMaxWidth());
                    }
                } else {
                    if (null == c.getMinWidth() || c.getMinWidth() < config.getDateMaxWidth()) {
                        c.setMaxWidth(config.getDateMaxWidth());
                    }
                }
                return;
            }

        } else {
            // The title min width is applied unless the column already has a max width at or below
            // it. For example, a max of 150 with a title min of 200 leaves the min unset.
            if (null == c.getMaxWidth() || c.getMaxWidth() > config.getTitleMinWidth()) {
                c.setMinWidth(config.getTitleMinWidth());
            }
        }

    }


    protected void processFeatureQuickSearch(UIProcessContext context, UIGrid grid, UIFeature feature) {
        // mustGetToolbar creates the toolbar if it is absent.
        grid.mustGetToolbar().setQuicksearch(feature.as(UIGrid.QuickSearch.class));
    }

    protected void processOnEventTitleClick(UIProcessContext context, UIGrid grid, UIOperation op) {
        grid.setHandleOnTitleClick(op);
    }

    protected void processOpZoneToolbar(UIProcessContext context, UIGrid grid, List<UIOperation> ops) {
        // The operations replace the whole button list; because the list is then non-null,
        // autoCreateToolbarBtns leaves it as is.
        grid.mustGetToolbar().setBtns((List) ops);
    }

    protected void processOpZoneRow(UIProcessContext context, UIGrid grid, List<UIOperation> ops) {
        // Replaces the row buttons the same way through singleBtns.
        grid.mustGetToolbar().setSingleBtns((List) ops);
    }


    protected boolean isBooleanType(MetaField f, JdbcType type) {
        // Besides a declared "boolean" type, JDBC BIT and TINYINT columns count as boolean.
        return "boolean".equalsIgnoreCase(f.getType()) || type.getCode() == Types.BIT || type.getCode() == Types.TINYINT;
    }
}
