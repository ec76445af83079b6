/*
 * Turns an entity's UI metadata into concrete components in two stages: processGen fills in
 * missing list, create, edit and delete components and picks default component types, then
 * processUI walks list, create, edit and every named page. Each component goes through
 * processComp, which may convert it to a page or to the class its processor wants, and switches
 * the UIProcessContext when it names another entity. processComp then runs the validate and
 * pre-processing hooks, calls the UICompProcessor bean found by ctype or crud, recurses into the
 * layout and finishes with the post-processing hooks. Map items in a layout are converted and
 * written back into that layout list in place.
 */
package jmms.web.ui;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIGen;
import jmms.core.model.ui.UIOperationBase;
import jmms.core.model.ui.UIPage;
import jmms.web.ui.model.UIForm;
import jmms.web.ui.model.UIGrid;

import leap.core.BeanFactory;
import leap.core.annotation.Inject;
import leap.lang.New;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.value.SimpleEntry;

public class DefaultUIProcessor implements UIProcessor {

    /**
     * Source of UICompProcessor beans, looked up by name in resolveProcessor.
     */
    @Inject
    protected BeanFactory factory;

    /**
     * Supplies the default component type for generated lists.
     */
    @Inject
    protected UIListConfig listConfig;

    /**
     * Supplies the default component type for generated create and edit forms.
     */
    @Inject
    protected UIFormConfig formConfig;

    @Override
    public void processGen(UIProcessContext context, MetaEntityUI ui, UIGen gen) {
        // initDefaults runs first so that each branch below finds a component to inspect rather
        // than null.
        initDefaults(ui, gen);

        if (gen.hasList()) {
            ui.setList(initGenComponent(context, ui.getList(), "list", listConfig.getDefaultComponent()));
        }
        if (gen.hasCreate()) {
            ui.setCreate(initGenForm(context, ui.getCreate(), "create", formConfig.getDefaultComponent()));
        }
        if (gen.hasEdit()) {
            ui.setEdit(initGenForm(context, ui.getEdit(), "edit", formConfig.getDefaultComponent()));
        }
    }

    /**
     * Decides whether a create or edit component is a page or a form. A component already marked
     * as a page stays one. For a component with no ctype, plain field names in its layout make it
     * a form, and otherwise a nested m-form anywhere in the layout makes it a page. Example:
     * layout ["name", "title"] gives a form with crud "create" and, under the default config,
     * ctype "m-form", while layout [{ctype: "m-form"}] gives a page.
     */
    protected UIComponent initGenForm(UIProcessContext context, UIComponent comp, String crud, String ctype) {
        boolean isPage = isPage(comp, false);

        // Only the layouts of untyped components are inspected; a null layout leaves the component
        // a form.
        if (!isPage && !comp.hasCtype()) {
            List<Object> layout = comp.getLayout();
            if(null != layout){
                if(containsFields(layout)){
                    isPage = false;
                }else{
                    isPage = containsForm(layout);
                }
            }
        }

        if(isPage){
            comp = comp.as(UIPage.class);
        }else if (!comp.hasCtype()) {
            comp.setCrud(crud);
            comp.setCtype(ctype);
        }
        return comp;
    }

    /**
     * Whether the layout includes any single fields.
     */
    protected boolean containsFields(List<Object> layout) {
        // Only top-level strings count: a string starting with "@" is a typed layout item rather
        // than a field, and nested maps and lists are not searched.
        for (Object item : layout) {
            if (item instanceof String) {
                String s = (String) item;
                if (!s.startsWith("@")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean containsForm(List<Object> layout) {
        if (null == layout) {
            return false;
        }
        for (Object item : layout) {
            if (containsForm(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth first. A map is a form if its ctype equals m-form ignoring case, and
     * otherwise its own layout list is searched. A list is searched element by element, and
     * strings never count.
     */
    protected boolean containsForm(Object item) {
        if (item instanceof Map) {
            String ctype = (String) ((Map<?, ?>) item).get("ctype");
            if("m-form".equalsIgnoreCase(ctype)){
                return true;
            }
            List nestedLayout = (List) ((Map<?, ?>) item).get("layout");
            if (containsForm(nestedLayout)) {
                return true;
            }
        }
        if (item instanceof List) {
            for (Object it : (List) item) {
                if (containsForm(it)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lists skip the layout inspection that forms get: only an explicit page marker makes them a
     * page, and an untyped list gets crud "list" and the configured grid ctype.
     */
    protected UIComponent initGenComponent(UIProcessContext context, UIComponent comp, String crud, String ctype) {
        if (isPage(comp, false)) {
            comp = comp.as(UIPage.class);
        } else if (!comp.hasCtype()) {
            comp.setCrud(crud);
            comp.setCtype(ctype);
        }
        return comp;
    }

    @Override
    public void processUI(UIProcessContext context, MetaEntityUI ui) {
        // Each top-level component is replaced by the result of processComp, because processing
        // may convert it to another class.
        if (null != ui.getList()) {
            ui.setList(processComp(context, ui.getList()));
        }
        if (null != ui.getCreate()) {
            ui.setCreate(processComp(context, ui.getCreate()));
        }
        if (null != ui.getEdit()) {
            ui.setEdit(processComp(context, ui.getEdit()));
        }
        // Pages are processed last, and they are read from the context's UI rather than from the
        // ui argument.
        processPages(context);
    }

    @Override
    public void processPage(UIProcessContext context, UIPage page) {
        // The page itself does not go through processComp; only its layout items do, with the page
        // as their top.
        processCompLayout(context, page, page.getLayout());
    }

    protected void initDefaults(MetaEntityUI ui, UIGen gen) {
        gen.setDefaultNull(ui);

        if (gen.hasList() && null == ui.getList()) {
            ui.setList(new UIGrid());
        }
        if (gen.hasCreate() && null == ui.getCreate()) {
            ui.setCreate(new UIForm());
        }
        if (gen.hasEdit() && null == ui.getEdit()) {
            ui.setEdit(new UIForm());
        }
        if (gen.hasDelete() && null == ui.getDelete()) {
            ui.setDelete(new UIOperationBase());
        }
    }

    public void processPages(UIProcessContext context) {
        MetaEntityUI ui = context.getUi();

        if (null != ui.getPages()) {
            // Iterates over a copy of the keys, kept in their original order, so that removing or
            // replacing entries inside the loop does not disturb the iteration.
            for (String key : new LinkedHashSet<>(ui.getPages().keySet())) {

                UIComponent page = ui.getPages().get(key);

                if (null != page) {
                    UIComponent processed = processComp(context, page);
                    // A null result drops the page, and a different instance replaces the map
                    // entry.
                    if (null == processed) {
                        ui.getPages().remove(key);
                    } else if (processed != page) {
                        ui.getPages().put(key, processed);
                    }
                }
            }
        }
    }

    protected UIComponent processComp(UIProcessContext context, UIComponent comp) {
        // A top-level call has no parent, no layout and index 0, so processComp treats the
        // component as a root and uses processSingleComponent.
        return processComp(context, comp, null, null, 0);
    }

    /**
     * Return {@code true} if it is a page component.
     */
    protected boolean isPage(UIComponent c, boolean defaults) {
        // defaults gives the answer for components without any ctype: processComp passes true so
        // that an untyped root becomes a page, while the gen methods pass false.
        if (c instanceof UIPage) {
            return true;
        }
        if (!c.hasCtype()) {
            return defaults;
        }
        // Matches "page" or "m-page" ignoring case; any other ctype means the component is not a
        // page.
        return Strings.equalsIgnoreCase(c.getCtype(), "page")
                || Strings.equalsIgnoreCase(c.getCtype(), "m-page");
    }

    /**
     * top is the component whose layout holds comp, and layout and index locate comp inside it;
     * for a root they are null, null and 0. The returned instance may differ from comp, so callers
     * must store it.
     */
    protected UIComponent processComp(UIProcessContext context, UIComponent comp, UIComponent top, List<Object> layout, int index) {
        //try to convert to page component
        if ((comp == top || top == null) && isPage(comp, true)) {
            comp = comp.as(UIPage.class);
        }

        //expression entity name
        if (UIUtils.isExpr(comp.getEntityName())) {
            // When the entity name contains {{ or ${, the component is returned unchanged: no
            // processor, context switch, hooks or layout processing run.
            return comp;
        }

        //resolve the ui component processor.
        Map.Entry<String, UICompProcessor> entry = resolveProcessor(comp);

        //convert to the component class of the processor
        if (null != entry) {
            // Conversion happens before the context switch and the hooks, so all of them see the
            // processor's component class.
            comp = convertComponent(comp, entry);
        }

        //resolve UIProcessContext according to entity name.
        context = resolveCompContext(context, comp);

        //validate and preprocess the component.
        if (comp instanceof UIProcessable) {
            ((UIProcessable) comp).validate(context, null);
            ((UIProcessable) comp).preProcess(context, null);
            ((UIProcessable) comp).preProcessNested(context, null);
        }

        //invoke processor for final processing.
        if (null != entry) {
            // Items found inside a layout get the layout-aware call, which shows the processor
            // their parent and position; roots get the single-component call.
            if (null != layout) {
                entry.getValue().processLayoutComponent(context, top, layout, index, comp);
            } else {
                entry.getValue().processSingleComponent(context, comp);
            }
        }

        //process layout
        processCompLayout(context, comp, comp.getLayout());

        //postprocess the component.
        if (comp instanceof UIProcessable) {
            ((UIProcessable) comp).postProcess(context, null);
            ((UIProcessable) comp).postProcessNested(context, null);
        }

        return comp;
    }

    /**
     * Looks up a UICompProcessor bean named after the ctype first, then after the crud. The entry
     * key is the name that matched, and it is later passed to getComponentClass. Example: ctype
     * "m-grid" with no bean of that name falls back to a bean named by crud, such as "list".
     * Returns null when neither name matches a bean.
     */
    protected Map.Entry<String, UICompProcessor> resolveProcessor(UIComponent comp) {
        //resolve processor according to ctype when defined.
        if (comp.hasCtype()) {
            UICompProcessor processor = factory.tryGetBean(UICompProcessor.class, comp.getCtype());
            if (null != processor) {
                return new SimpleEntry<>(comp.getCtype(), processor);
            }
        }
        //resolve processor according to crud when defined.
        if (comp.isCrudDefined()) {
            UICompProcessor processor = factory.tryGetBean(UICompProcessor.class, comp.getCrud());
            if (null != processor) {
                return new SimpleEntry<>(comp.getCrud(), processor);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected UIComponent convertComponent(UIComponent comp, Map.Entry<String, UICompProcessor> entry) {

        // A processor that returns null here means the base UIComponent class.
        Class<? extends UIComponent> cls = entry.getValue().getComponentClass(entry.getKey());
        if (null == cls) {
            cls = UIComponent.class;
        }

        // Conversion runs whenever the runtime class is not exactly the target, so even a subclass
        // instance is converted.
        if (comp.getClass() != cls) {
            comp = comp.as(cls);
        }

        return comp;
    }

    /**
     * Walks a layout in place. Map items become components and are processed with top and their
     * index, nested lists recurse with the same top, and arrays are first replaced by a list in
     * their slot so that later writes land in the layout. Strings and other items are left
     * untouched.
     */
    protected void processCompLayout(UIProcessContext context, UIComponent top, List<Object> layout) {
        if (null == layout || layout.isEmpty()) {
            return;
        }

        for (int i = 0; i < layout.size(); i++) {
            Object item = layout.get(i);
            if (item instanceof Map) {
                UIComponent original = Converts.convert(item, UIComponent.class);
                UIComponent processed = processComp(context, original, top, layout, i);
                //If a new component returned from processor, replace to layout
                if (processed != original) {
                    layout.set(i, processed);
                }
            } else if (item instanceof List) {
                processCompLayout(context, top, (List) item);
            } else if (item instanceof Object[]) {
                List list = New.arrayList((Object[]) item);
                layout.set(i, list);
                processCompLayout(context, top, list);
            }
        }
    }

    /**
     * Resolve final {@link UIProcessContext} according to the entity name.
     */
    protected UIProcessContext resolveCompContext(UIProcessContext curr, UIComponent comp) {
        // Starts from the current entity; a non-empty entity name must resolve through the API, or
        // processing stops with IllegalStateException.
        MetaEntity entity = curr.getEntity();

        //resolve the entity according to entity name
        String entityName = comp.getEntityName();
        if (!Strings.isEmpty(entityName)) {
            entity = curr.getApi().getEntity(entityName);
            if (null == entity) {
                throw new IllegalStateException("Entity '" + entityName + "' not found");
            }
        }

        //if entity changed
        if (entity != curr.getEntity()) {
            //if from relation defined.
            if (null != comp.getFromRelation()) {
                // The relation is looked up on the current entity, and the new context's entity is
                // the relation's target rather than the named entity.
                MetaEntity fromEntity = curr.getEntity();
                MetaRelation relation = fromEntity.getRelation(comp.getFromRelation().getName());
                if (null == relation) {
                    throw new IllegalStateException("From relation '" + comp.getFromRelation()
                            .getName() + "' not found at entity '" + entity
                            .getName() + "'");
                }
                MetaEntity targetEntity = curr.getEntity(relation.getTargetEntity());
                curr = curr.newOfRelation(fromEntity, relation, targetEntity);
            } else {
                // Without a from relation, the context simply moves to the named entity.
                curr = curr.newOfEntity(entity);
            }
        }

        // When the resolved entity is the same instance as the current one, the same context is
        // returned.
        return curr;
    }
}
