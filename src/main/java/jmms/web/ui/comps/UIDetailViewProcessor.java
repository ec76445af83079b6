/*
 * Fills a detail view's menus, and the pages they point to, for the context entity. With auto
 * generation on, it adds a base info menu backed by a generated edit form page, then one menu per
 * chosen relation. Next, each menu's relation gets a UI config if the entity UI has none for it,
 * and the menu processor rewrites the list. Finally, every page reached by a menu URL is flagged
 * as embedded. The context must carry an entity, or processing stops with an
 * IllegalStateException.
 */
package jmms.web.ui.comps;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIMenu;
import jmms.web.ui.UIMenuProcessor;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.model.UIForm;

import leap.core.annotation.Inject;
import leap.lang.Arrays2;
import leap.lang.Strings;

/**
 * The default implementation of {@link UICompProcessor} for a {@link UIDetailView}.
 */
public class UIDetailViewProcessor extends AbstractUICompProcessor<UIDetailView> {
    /**
     * Passed to the base menu and used as the page key of the form generated for it.
     */
    protected static final String BASE_INFO = "baseInfo";

    @Inject
    protected UIMenuProcessor menuProcessor;

    @Override
    public Class<? extends UIComponent> getComponentClass(String type) {
        return UIDetailView.class;
    }

    @Override
    protected void doProcessSingleComponent(UIProcessContext context, UIDetailView c) {
        ensureEntityName(context, c);

        MetaEntityUI ui = context.getUi();

        if(c.isAutoGen()) {

            // The base info menu and form are added only when no menus were configured;
            // mustGetMenus also creates the list, so the getMenus call below is non-null.
            if(c.mustGetMenus().isEmpty()) {
                UIMenu menu = new UIMenu(BASE_INFO, "基本信息");
                c.getMenus().add(menu);

                // An existing page under this key is left untouched, so a configured base info
                // page takes the place of the generated form.
                if(!ui.hasPage(BASE_INFO)) {
                    UIForm baseInfo = new UIForm();
                    baseInfo.setCrud("edit");
                    baseInfo.setCtype("m-form");
                    baseInfo.setForceView(c.getForceView());

                    context.getUi().mustGetPages().put(BASE_INFO, baseInfo);
                }
            }

            // With no relations listed, every eligible relation gets a menu. Otherwise names are
            // walked in order: "-" entries are skipped here and applied later by shouldGen, and
            // the shared gens set stops "*" from re-adding a relation already added by name. For
            // example, with ["orders", "*"], orders is added first and then the remaining
            // relations.
            if(Arrays2.isEmpty(c.getRelations())) {
                genMenus(context, c, new HashSet<>());
            }else {
                Set<String> gens = new HashSet<>();

                for(String name : c.getRelations()) {
                    if(name.startsWith("-")) {
                        continue;
                    }
                    if("*".equalsIgnoreCase(name)) {
                        genMenus(context, c, gens);
                    }else {
                        MetaRelation r = context.getEntity().mustGetRelation(name);
                        genMenu(context, c, gens, r);
                    }
                }
            }
        }

        //process exists menu ui
        processRelationMenus(context, ui, c.getMenus());

        //process entity menus
        c.setMenus(menuProcessor.processEntityMenus(context, c.getMenus()));

        // Runs after the menu processor so that menus it added also have their pages marked as
        // embedded; URLs that match no page are ignored.
        if(null != c.getMenus()) {
            for(UIMenu menu : c.getMenus()) {
                UIComponent comp = ui.getPage(menu.getUrl());
                if(null != comp) {
                    comp.setEmbedded$(true);
                }
            }
        }
    }

    /**
     * Walks the menu tree depth first, so nested child menus get the same relation UI setup as
     * top-level ones.
     */
    protected void processRelationMenus(UIProcessContext context, MetaEntityUI ui, List<UIMenu> menus) {
        if(null != menus && !menus.isEmpty()) {
            for(UIMenu menu : menus) {
                processRelationUI(context, ui, menu);

                if(null != menu.getChildren() && !menu.getChildren().isEmpty()) {
                    processRelationMenus(context, ui, menu.getChildren());
                }
            }
        }
    }

    protected void processRelationUI(UIProcessContext context, MetaEntityUI ui, UIMenu menu) {
        if(!Strings.isEmpty(menu.getRelation())) {
            String name = menu.getRelation();
            // A relation that already has a page or a relation UI of that name keeps it; a new UI
            // is built only when both are missing.
            if(!ui.hasPage(name) && !ui.hasRelation(name)) {
                MetaRelation relation = context.getEntity().mustGetRelation(name);
                MetaEntity targetEntity = context.getEntity(relation.getTargetEntity());
                //use the target entity's ui if it generates one, otherwise gen = *
                MetaEntityUI rui = new MetaEntityUI();
                MetaEntityUI tui = targetEntity.getUi();
                // A null resolved gen is treated the same as none, which leads to the "*"
                // fallback.
                if(null != tui && null != tui.getResolvedGen() && !tui.getResolvedGen().isNone()){
                    rui.applyExtension(tui);
                }else{
                    rui.setGen("*");
                }
                ui.mustGetRelation(relation.getName()).setUi(rui);
            }
        }
    }

    protected void genMenus(UIProcessContext context, UIDetailView c, Set<String> gens) {
        for (MetaRelation r : context.getEntity().getRelations().values()) {
            // Many-to-one and embedded relations never get menus, and gens prevents a second menu
            // for a relation already added.
            if(!r.isManyToOne() && !r.isEmbedded() && shouldGen(r,c.getRelations())) {
                if(!gens.contains(r.getName())) {
                    genMenu(context, c, gens, r);
                }
            }
        }
    }

    protected void genMenu(UIProcessContext context, UIDetailView c, Set<String> gens, MetaRelation r) {
        // Recording the name here is what lets genMenus skip this relation on a later "*" pass.
        gens.add(r.getName());

        UIMenu menu = new UIMenu();
        menu.setRelation(r.getName());

        c.mustGetMenus().add(menu);
    }

    /**
     * The first matching entry decides: a plain name includes the relation, "-name" excludes it,
     * and "*" includes it only if no later entry matches. Names are compared ignoring case, while
     * "*" must match exactly. For example, with ["*", "-logs"], logs is excluded and orders is
     * included.
     */
    protected boolean shouldGen(MetaRelation r, String[] relations) {
        if(null == relations || relations.length == 0) {
            return true;
        }

        String name = r.getName();
        boolean all = false;

        for(String relation : relations) {
            if(relation.equals("*")) {
                all = true;
                continue;
            }else if(relation.equalsIgnoreCase(name)) {
                return true;
            }else if(relation.equalsIgnoreCase("-" + name)) {
                return false;
            }
        }

        return all;
    }
}
