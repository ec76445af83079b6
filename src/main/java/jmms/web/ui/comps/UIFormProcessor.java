/*
 * Completes a form component for the context entity. It defaults the crud mode to edit and the
 * component type from the form config, records the entity name, and either builds a layout from
 * the entity's fields or checks the field names of a given layout. The layout is then adjusted
 * with autofocus on its first field and a default label width. Save and cancel buttons are added
 * to the toolbar, and non-create forms default to closing when done. Column and width thresholds
 * all come from the injected config.
 */
package jmms.web.ui.comps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaField;
import jmms.core.model.ui.UIComponent;
import jmms.web.ui.UIFormConfig;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.UIUtils;
import jmms.web.ui.model.UIForm;

import leap.core.annotation.Inject;
import leap.lang.Collections2;
import leap.lang.Objects2;
import leap.lang.Strings;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;

/**
 * The default implementation of {@link UICompProcessor} for a {@link UIForm}.
 */
public class UIFormProcessor extends AbstractUICompProcessor<UIForm> {
    private static final Log log = LogFactory.get(UIFormProcessor.class);

    @Inject
    protected UIFormConfig config;

    @Override
    public Class<? extends UIComponent> getComponentClass(String type) {
        return UIForm.class;
    }

    @Override
    protected void doProcessSingleComponent(UIProcessContext context, UIForm form) {
        ensureEntityName(context, form);

        // Crud must be settled first, because the layout and toolbar steps below branch on create
        // versus edit.
        if(!form.isCrudDefined()) {
            form.setCrud("edit");
        }

        if(!form.hasCtype()) {
            form.setCtype(config.getDefaultComponent());
        }

        form.setEntityName(context.getEntity().getName());

        // A configured layout is only checked and logged here; the only change it receives is the
        // autofocus step in processLayout.
        if(Collections2.isEmpty(form.getLayout())){
            if(form.isCrudCreate()) {
                autoLayoutForCreate(context, form);
            }else{
                autoLayoutForEdit(context, form);
            }
        }else{
            processLayoutFields(context, form, form.getLayout());
        }

        processLayout(context, form, form.getLayout());
        processToolbar(context, form);
        processOthers(context, form);
    }

    protected void processToolbar(UIProcessContext context, UIForm form) {
        UIForm.Toolbar toolbar = form.mustGetToolbar();

        // Buttons are generated only when editBtns is null, so an empty list set in config stays
        // empty.
        if(null == toolbar.getEditBtns()) {
            autoCreateToolbarBtns(context, form, toolbar);
        }
    }

    protected void autoCreateToolbarBtns(UIProcessContext context, UIForm form, UIForm.Toolbar toolbar) {
        // Other crud modes get no automatic buttons; with cancel enabled, the list becomes
        // ["cancel", "save"].
        if(form.isCrudCreate() || form.isCrudEdit()) {
            List<Object> btns = new ArrayList<>();

            if(form.isCancelEnabled()) {
                btns.add("cancel");
            }

            btns.add("save");

            toolbar.setEditBtns(btns);
        }
    }

    protected void autoLayoutForCreate(UIProcessContext context, UIForm form) {
        MetaEntity e = context.getEntity();
        MetaEntityUI ui = context.getUi();

        List<MetaField> fields = new ArrayList<>();
        for (MetaField f : e.getFields().values()) {
            // A merged UI field replaces the entity field, so flags set at the UI level decide
            // inclusion.
            if(ui.hasMergedField(f.getName())){
                f = ui.getMergedField(f.getName());
            }
            Boolean b = f.getCreateForm();
            // An explicit createForm of true always includes the field and false always excludes
            // it. Only when it is unset are identity, internal, non-creatable, meta, relation
            // join, non-persistent and non-empty-value fields left out.
            if(b == Boolean.FALSE || (null == b &&
                    (f.isIdentity() || f.isInternal() || f.getCreatable() == Boolean.FALSE || f.isMeta() || isJoinField(context, f) || !f.isPersistent() || !Strings.isEmpty(f.getValue()))
                    )){
                continue;
            }

            fields.add(f);
        }

        form.setLayout(createLayout(context, fields,true));
    }

    protected void autoLayoutForEdit(UIProcessContext context, UIForm form) {
        MetaEntity e = context.getEntity();
        MetaEntityUI ui = context.getUi();

        List<MetaField> fields = new ArrayList<>();
        for (MetaField f : e.getFields().values()) {
            if(ui.hasMergedField(f.getName())){
                f = ui.getMergedField(f.getName());
            }
            Boolean b = f.getEditForm();
            // Same rules as for create forms, but keyed on editForm and updatable instead of
            // createForm and creatable.
            if(b == Boolean.FALSE || (null == b &&
                    (f.isIdentity() || f.isInternal() || f.getUpdatable() == Boolean.FALSE || f.isMeta() || isJoinField(context, f) || !f.isPersistent() || !Strings.isEmpty(f.getValue()))
                    )){
                continue;
            }

            fields.add(f);
        }

        form.setLayout(createLayout(context, fields,false));
    }

    protected void processLayoutFields(UIProcessContext context, UIForm form, List<Object> layout) {
        MetaEntity e = context.getEntity();

        // Nested lists are checked recursively, while maps and names that start with '@' after
        // processing are skipped. Problems are only logged, so a bad layout never stops
        // processing.
        for(Object field : layout) {
            if(null == field){
                continue;
            }

            String fieldName = null;

            if(field instanceof String) {
                if(Strings.isEmpty((String)field)) {
                    continue;
                }

                fieldName = UIUtils.processLayoutFieldName((String)field);
                if(!Strings.isEmpty(fieldName) && fieldName.startsWith("@")){
                    continue;
                }
            }else if(field instanceof List){
                processLayoutFields(context,form,(List)field);
                continue;
            }else if(field instanceof Map){
                continue;
            }

            if(Strings.isEmpty(fieldName)) {
                log.error("Field name not exists at '{}', check entity '{}' config", field, e.getName());
                continue;
            }

            MetaField metaField = e.getField(fieldName);
            if(null == metaField) {
                log.error("Field '{}' not exists at entity '{}', check form config", fieldName,e.getName());
            }
        }
    }

    protected void processLayout(UIProcessContext context, UIForm form, List<Object> layout) {
        if(Objects2.isEmpty(layout)) {
            return;
        }

        autoFocusOnFirstInput(form, layout);

        autoSetLabelWidth(form, layout);
    }

    protected void autoFocusOnFirstInput(UIForm form, List<Object> layout) {
        //开始默认自动加上焦点

        Object first = layout.get(0);
        List names;
        if(first instanceof List) {
            names = (List)first;
        }else{
            names = layout;
        }

        if(names.size() > 0) {
            first = names.get(0);

            if (first instanceof String) {
                String name = (String) first;

                if (name.startsWith("@")) {
                    if (name.contains("autofocus")) {
                        return;
                    }
                    name = name + " --autofocus";
                }else{
                    name = "@m-field -n " + name + " --autofocus";
                }
                names.set(0, name);
            }
        }
    }

    protected void autoSetLabelWidth(UIForm form, List<Object> layout) {
        // cols ends up as the width of the widest row; items that are neither a List nor an array
        // count as one column.
        int cols = 1;

        for(Object row : layout) {
            if(row instanceof List) {
                cols = Math.max(cols,((List)row).size());
            }else if(row instanceof Object[]){
                cols = Math.max(cols,((Object[])row).length);
            }
        }

        // The default label width applies only up to the configured column count and never
        // overrides an explicit width.
        if(cols <= config.getMaxColsForDefaultLabelWidth() && null == form.getLabelWidth()) {
            form.setLabelWidth(config.getDefaultLabelWidth());
        }
    }

    protected void processOthers(UIProcessContext context, UIForm form) {
        // A configured completedAction is kept; create forms get no default.
        if(!form.isCrudCreate() && form.isEmptyDynaProperty("completedAction")) {
            form.setDynaProperty("completedAction", "close");
        }
    }

    protected List<Object> createLayout(UIProcessContext context, List<MetaField> fields, boolean forCreateForm) {
        List<Object> layout = new ArrayList<>();

        // The column count follows the field count. For example, if the one-column limit is 5 and
        // the two-column limit is 10, then 4 fields give one column, 7 give two and 12 give three.
        int cols = 1;
        if(fields.size() > config.getMaxTowColumnSize()) {
            cols = 3;
        }else if(fields.size() > config.getMaxOneColumnSize()){
            cols = 2;
        }

        if(cols == 1) {
            // In one column, each layout item is a bare field name rather than a row list.
            fields.forEach(f->layout.add(f.getName()));
        }else {

            List<Object> row = newRow(layout, cols, null);

            for (int i = 0; i < fields.size(); i++) {
                MetaField f = fields.get(i);

                // A full row, or a field flagged to start a new line, closes the current row;
                // newRow pads the closed row with empty strings up to cols.
                if(row.size() == cols) {
                    row = newRow(layout, cols, row);
                }else if(row.size() > 0) {
                    if(forCreateForm ? f.isCreateFormNewLine() : f.isEditFormNewLine()) {
                        row = newRow(layout, cols, row);
                    }
                }

                // A one-line field gets a row of its own, wrapped in SingleLineField so newRow
                // leaves that row unpadded. A fresh row follows it unless it is the last field,
                // and the final row is never padded.
                if(shouldOneLine(f,forCreateForm)) {
                    if(row.size() > 0) {
                        row = newRow(layout, cols, row);
                    }

                    row.add(new SingleLineField(f.getName()));
                    if(i < fields.size() - 1) {
                        row = newRow(layout, cols, row);
                    }
                }else {
                    row.add(f.getName());
                }
            }

            // Unwraps SingleLineField markers back to plain names; each marker sits alone in its
            // row. For example, with cols 2 and fields a, long b and c, the rows are [a, ""], [b]
            // and [c].
            for(Object item : layout) {
                List list = (List)item;
                if(list.size() == 1) {
                    Object v = list.get(0);
                    if(v instanceof SingleLineField) {
                        list.set(0,((SingleLineField)v).name);
                    }
                }
            }
        }

        return layout;
    }

    protected List<Object> newRow(List<Object> layout, int cols, List<Object> prevRow) {
        // Only rows shorter than cols are padded, and a row holding just a SingleLineField is left
        // alone so that it spans the line.
        if(null != prevRow && prevRow.size() < cols) {
            boolean singleLine = false;
            if(prevRow.size() == 1 && prevRow.get(0) instanceof SingleLineField) {
                singleLine = true;
            }

            if(!singleLine) {
                int needToAdd = cols - prevRow.size();
                for(int i=0;i<needToAdd;i++) {
                    prevRow.add("");
                }
            }
        }

        List<Object> row = new ArrayList<>();
        layout.add(row);
        return row;
    }

    /**
     * Create forms check createFormOneLine first, but editFormOneLine applies to both kinds. With
     * an input type set, only SingleLineText or MultiLineText longer than the configured length
     * takes a whole line; with none set, any field longer than that limit does.
     */
    protected boolean shouldOneLine(MetaField f, boolean create) {
        if(create && f.isCreateFormOneLine()) {
            return true;
        }
        if(f.isEditFormOneLine()) {
            return true;
        }

        String input = f.getInput();

        if(!Strings.isEmpty(input)) {
            if("SingleLineText".equalsIgnoreCase(input) || "MultiLineText".equalsIgnoreCase(input)) {
                if(null != f.getLength() && f.getLength() > config.getMaxOneColumnLength()) {
                    return true;
                }
            }

            return false;
        }

        if(null != f.getLength() && f.getLength() > config.getMaxOneColumnLength()) {
            return true;
        }

        return false;
    }

    /**
     * Marks a field that must take a whole row; it is used only while createLayout builds rows and
     * is replaced by the plain name before the layout is returned.
     */
    protected static class SingleLineField {
        private final String name;
        public SingleLineField(String name) {
            this.name = name;
        }
    }
}
