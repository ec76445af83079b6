/*
 * Loads per-entity and per-relation UI configuration files, validates them against the entity
 * model, fills in default flags on entities and relations, and publishes a `_ui.json` route for
 * each configured UI. `readEntity` only collects JSON or YAML resources named `entity@` or
 * `entity@relation` into the read context. `postReadEntities` later decodes them, merges them into
 * each `MetaEntityUI`, and parses their generate settings. Before routes are created,
 * `postProcessUI` must run so that the resolved definition exists when `tryCreateUIRoute`
 * registers the handler. Relation UIs are handled by the same code recursively, each under its
 * owner's path.
 */
package jmms.web.processor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIGen;
import jmms.core.model.ui.UIOperationBase;
import jmms.core.parser.GensParser;
import jmms.engine.Context;
import jmms.engine.Utils;
import jmms.engine.reader.AbstractReader;
import jmms.web.WebPlugin;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.UIProcessor;
import jmms.web.ui.UIUtils;
import jmms.web.ui.model.UIDef;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.core.spring.ExpressionFactory;
import leap.core.validation.BeanValidator;
import leap.lang.Strings;
import leap.lang.convert.Converts;
import leap.lang.json.JSON;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.path.Paths;
import leap.lang.resource.Resource;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMapping;
import leap.orm.naming.NamingStrategy;
import leap.web.Handler;
import leap.web.Request;
import leap.web.Response;
import leap.web.api.meta.model.MApiExtension;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.route.Routes;
import leap.web.security.permission.PermissionManager;

/**
 * Read, process, control entity's ui configurations.
 * 
 */
public class EntityUIProcessor extends AbstractReader {
    private static final Log log = LogFactory.get(EntityUIProcessor.class);

    @Inject
    private NamingStrategy   namingStrategy;
    @Inject
    private UIProcessor      processor;
    @Inject
    private BeanValidator    validator;
    @Inject
    private PermissionManager pm;
    @Inject
    private ExpressionFactory ef;

    public EntityUIProcessor() {
    }

    /**
     * Returns true only when the resource was claimed as a UI file, so other readers can take the
     * rest; claimed files are parsed later, in postReadEntities, after all entities are known.
     */
    public boolean readEntity(Context readContext, MetaApi api, MetaResource metaResource) {
        Resource resource = metaResource.getReal();

        if (!Utils.isJsonOrYaml(resource)) {
            return false;
        }

        // The list stored under "entities_ui" is the only state shared between readEntity and
        // postReadEntities, so both must use the same key.
        List<MetaResource> resources = readContext.getOrCreateListAttribute(MetaResource.class, "entities_ui");

        String name = Paths.getFileNameWithoutExtension(resource.getFilename());

        // entityName@ or entityName@relationName
        if (name.lastIndexOf('@') > 0) {
            resources.add(metaResource);
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public void postReadEntities(Context readContext, MetaApi api) {
        List<MetaResource> resources = readContext.getOrCreateListAttribute(MetaResource.class, "entities_ui");
        if (!resources.isEmpty()) {
            for (MetaResource metaResource : resources) {
                Resource resource = metaResource.getReal();

                log.debug("Read entity ui config from : {}", resource.getDescription());

                Utils.exec(metaResource, () -> {
                    Map<String, Object> map = decodeMap(resource);
                    if (null == map || map.isEmpty()) {
                        return;
                    }
                    String name = extractName(resource);
                    // Splits on the last '@': "user@roles" gives entity "user", converted by the
                    // naming strategy, and relation "roles", while "user@" gives an empty relation
                    // name and so an entity-level UI.
                    int index = name.lastIndexOf('@');

                    String entityName = namingStrategy.entityName(name.substring(0, index));
                    MetaEntity entity = api.getEntity(entityName);
                    if (null == entity) {
                        throw new IllegalStateException("Entity '" + entityName + "' not found");
                    }

                    MetaEntityUI ui = entity.getUi();
                    if (null == ui) {
                        ui = new MetaEntityUI();
                        entity.setUi(ui);
                    }

                    String relationName = name.substring(index + 1);

                    if (Strings.isEmpty(relationName)) {// entity ui

                        readEntityUI(resource, entity, ui, map);

                    } else {// relation ui
                        // A relation UI is read against the relation's target entity, so its field
                        // names are checked against that entity; for "user@roles" the fields must
                        // exist on the entity behind "roles".
                        MetaRelation relation = entity.getRelation(relationName);
                        if (null == relation) {
                            throw new IllegalStateException("Relation '" + relationName + "' not defined");
                        } else if (!relation.isOneToMany() && !relation.isManyToMany()) {
                            throw new IllegalStateException("Relation '" + relationName + "' must be to-many");
                        }

                        MetaEntity targetEntity = api.getEntity(relation.getTargetEntity());

                        readEntityUI(resource, targetEntity, ui.mustGetRelationUI(relationName), map);
                    }
                });
            }
        }

        // Parses generate settings for all entities here, including those with no UI file, whose
        // null UI is skipped.
        resolveEntityUI(api);
    }

    /**
     * Rejects properties unknown to MetaEntityUI, converts the map, checks each named field or
     * relation against the entity, and then merges the result into the existing UI rather than
     * replacing it.
     */
    protected void readEntityUI(Resource resource, MetaEntity entity, MetaEntityUI ui, Map map) {
        JSON.checkMissingProperties(MetaEntityUI.class, map);

        MetaEntityUI newUI = Converts.convert(map, MetaEntityUI.class);

        //the configured fields/relations must be defined, null entries are removed.
        if (null != newUI.getFields()) {

            // Iterates over a copy so that null entries can be removed from the original map
            // without a concurrent modification error; an unknown key fails even when its value is
            // null.
            new HashMap<>(newUI.getFields()).forEach((k, f) -> {

                MetaField defined = entity.getField(k);
                if (null == defined) {
                    throw new IllegalStateException("Field '" + k + "' must be exists for ui configuration");
                }

                if (null == f) {
                    newUI.getFields().remove(k);
                    return;
                }

                // Uses the name from the entity model, so later lookups match the defined field
                // rather than the key as spelled in the file.
                f.setName(defined.getName());
            });
        }

        if (null != newUI.getRelations()) {

            new HashMap<>(newUI.getRelations()).forEach((k, r) -> {

                MetaRelation defined = entity.getRelation(k);
                if (null == defined) {
                    throw new IllegalStateException("Relation '" + k + "' must be exists for ui configuration");
                }

                if (null == r) {
                    newUI.getRelations().remove(k);
                    return;
                }

                r.setName(defined.getName());
            });
        }

        // Merges into the existing UI, so several files for the same target are applied in the
        // order they were read.
        ui.applyExtension(newUI);

        withSource(ui, resource);
    }

    protected void resolveEntityUI(MetaApi api) {
        api.getEntities().values().forEach(e -> resolveEntityUI(api, e.getUi()));
    }

    /**
     * Parses the generate setting only while the resolved value is still null, which makes
     * repeated calls, such as the one from postProcessUI, do nothing. Relation UIs are parsed in
     * the same pass.
     */
    protected void resolveEntityUI(MetaApi api, MetaEntityUI ui) {
        if (null != ui && null == ui.getResolvedGen()) {
            Utils.exec(ui, () -> {
                ui.setResolvedGen(UIGen.parse(ui.getGenerates()));
            });

            if (null != ui.getRelations()) {
                ui.getRelations().values().forEach(r -> {
                    if (null != r && null != r.getUi()) {
                        MetaEntityUI rui = r.getUi();

                        Utils.exec(rui, () -> {
                            rui.setResolvedGen(UIGen.parse(rui.getGenerates()));
                        });
                    }
                });
            }
        }
    }

    /**
     * Fills in defaults only where the value is still null, so explicit settings always win:
     * many-to-one relations become expandable and their local join fields filterable; to-many
     * relations become expandable and queryable; unique fields and fields whose meaning is "title"
     * become filterable.
     */
    public void postProcessEntities(Context context, MetaApi api) {
        api.getEntities().values().forEach(e -> {
            e.getRelations().values().forEach(r -> {
                if (r.isManyToOne()) {

                    // default expandable
                    if (null == r.getExpandable()) {
                        r.setExpandable(true);
                    }

                    //allow filter by join fields.
                    for (MetaRelation.JoinField jf : r.getJoinFields()) {
                        MetaField field = e.getField(jf.local);
                        if (null == field.getFilterable()) {
                            field.setFilterable(true);
                        }
                    }
                }

                if (r.isOneToMany() || r.isManyToMany()) {
                    
                    //default expandable
                    if(null == r.getExpandable()) {
                        r.setExpandable(true);
                    }

                    //default queryable
                    if (null == r.getQueryable()) {
                        r.setQueryable(true);
                    }
                }
            });

            e.getFields().values().forEach(field -> {
                if (field.isUnique() && null == field.getFilterable()) {
                    field.setFilterable(true);
                }

                if ("title".equals(field.getMeaning()) && null == field.getFilterable()) {
                    field.setFilterable(true);
                }
            });
        });
    }

    /**
     * Flags the API model with the "entity-ui" extension attribute only when the entity has a UI
     * whose parsed generate setting exists and is not "none".
     */
    public void processApiModel(MetaEntity entity, MApiModelBuilder model) {

        MApiExtension extension = model.getExtension();

        MetaEntityUI ui = entity.getUi();
        if (null != ui) {
            UIGen gen = ui.getResolvedGen();

            if (null == gen || gen.isNone()) {
                return;
            }

            extension.setAttribute("entity-ui", true);
        }

    }

    /**
     * Does nothing without an ORM context, and skips entities that have no ORM mapping, so those
     * get no UI route.
     */
    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {
        if (null == oc) {
            return;
        }

        for (MetaEntity e : api.getEntities().values()) {
            EntityMapping em = oc.getMetadata().tryGetEntityMapping(e.getName());
            if (null == em) {
                continue;
            }

            UIProcessContext context = new UIProcessContext(validator, api, oc, e, em, e.getUi());
            tryCreateUIRoute(context, routes, e.getPath());
        }
    }

    /**
     * Recursive: an entity path such as "/users" gets "/users/_ui.json", and a relation "roles"
     * with its own UI gets "/users/$relations/roles/_ui.json", built from a child context that
     * keeps the parent context.
     */
    protected void tryCreateUIRoute(UIProcessContext context, Routes routes, String path) {

        MetaEntityUI ui = context.getUi();
        if (null == ui) {
            return;
        }

        MetaEntity entity = context.getEntity();

        // Must run before the resolved definition is read below, because postProcessUI is what
        // builds it.
        postProcessUI(context);

        // entity ui
        if (null != ui.getResolvedGen() && !ui.getResolvedGen().isNone()) {
            UIDef uiDef = (UIDef) ui.getResolvedDef();

            // Evaluates expression properties once, when the route is created, not on each
            // request.
            UIUtils.resolveEvalProperties(ef, uiDef);

            routes.create().enableCors().allowAnonymous()
                  .get(path + "/_ui.json", new EntityUIHandler(entity, uiDef)).apply(true);
        }

        // relation ui
        if (null != ui.getRelations()) {
            ui.getRelations().forEach((name, r) -> {
                if (null != r.getUi()) {

                    MetaRelation relation = entity.getRelation(name);
                    MetaEntity targetEntity = context.getApi().getEntity(relation.getTargetEntity());
                    EntityMapping targetMapping = context.getOrmContext().getMetadata().tryGetEntityMapping(targetEntity.getName());

                    String rpath = path + "/$relations/" + relation.getName();

                    UIProcessContext rcontext = new UIProcessContext(context, relation, targetEntity, targetMapping, r.getUi());

                    tryCreateUIRoute(rcontext, routes, rpath);
                }
            });
        }

    }

    /**
     * Runs in two steps, each reported against the UI by Utils.exec. First the processor generates
     * the UI from the parsed setting. Then the UI is processed, entity operations are switched on,
     * and the definition is built. Both steps do nothing when the setting is missing or "none".
     */
    protected void postProcessUI(UIProcessContext context) {
        MetaEntityUI ui = context.getUi();
        MetaEntity e = context.getEntity();

        resolveEntityUI(context.getApi(), ui);

        // process gen and generate ui definitions.
        Utils.exec(ui, () -> {
            UIGen gen = ui.getResolvedGen();
            if (null == gen || gen.isNone()) {
                return;
            }
            processor.processGen(context, ui, gen);
        });

        Utils.exec(ui, () -> {
            UIGen gen = ui.getResolvedGen();
            if (null == gen || gen.isNone()) {
                return;
            }

            processor.processUI(context, ui);

            // process declared operations.
            GensParser.Gens ops = e.getGens();
            if (null == ops) {
                ops = new GensParser.Gens();
                e.setGens(ops);
            }

            if (gen.hasList()) {
                if (!ops.isFindDeclared()) {
                    ops.setFind(true);
                }
                if (!ops.isQueryDeclared()) {
                    ops.setQuery(true);
                }
            }
            if (gen.hasCreate() && !ops.isCreateDeclared()) {
                ops.setCreate(true);
            }
            if (gen.hasEdit() && !ops.isUpdateDeclared()) {
                ops.setUpdate(true);
            }
            if (gen.hasDelete() && !ops.isDeletedDeclared()) {
                ops.setDelete(true);
            }
            if ((gen.hasCreate() || gen.hasEdit()) && !ops.isCalcDeclared()) {
                ops.setCalc(true);
            }

            // The definition is built last, after every step that changes the UI, and
            // tryCreateUIRoute reads it from here.
            ui.setResolvedDef(new UIDef(ui));
        });

    }

    /**
     * Serves one UI definition. The user permissions are read from the entity once, when the
     * handler is built.
     */
    protected final class EntityUIHandler implements Handler {
        private final UIDef                   ui;
        private final MetaEntity.Perms        perms;

        public EntityUIHandler(MetaEntity entity, UIDef ui) {
            this.ui = ui;
            this.perms = entity.getUserPerms();
        }

        @Override
        public void handle(Request request, Response response) throws Throwable {
            response.setContentType("application/json;charset=UTF-8");

            Authentication authc = request.getAuthentication();

            // Only authenticated requests against an entity with permissions get a filtered copy:
            // the list page needs the query scope, the create page the create scope, and the edit
            // page the update scope. The shared definition is copied before anything is removed,
            // so it is never changed.
            if (null != authc && null != perms) {
                String[] scopes = authc.getPermissions();
                UIDef scoped = new UIDef();
                Map<String, UIComponent> pages = null;
                Map<String, UIOperationBase> operations = null;

                if (null != ui.getPages()) {
                    pages = new LinkedHashMap<>(ui.getPages());

                    if (!pm.checkPermissionImplies(perms.getQueryScope(), scopes)) {
                        pages.remove("list");
                    }

                    if (!pm.checkPermissionImplies(perms.getCreateScope(), scopes)) {
                        pages.remove("create");
                    }

                    if (!pm.checkPermissionImplies(perms.getUpdateScope(), scopes)) {
                        pages.remove("edit");
                    }
                }

                if (null != ui.getOperations()) {
                    operations = new LinkedHashMap<>(ui.getOperations());

                    if (!pm.checkPermissionImplies(perms.getDeleteScope(), scopes)) {
                        operations.remove("delete");
                    }
                }
                
                if(null != operations) {
                    operations.remove("delete");//always hidden for scoped users.
                }

                scoped.setDynaProperties(ui.getDynaProperties());
                scoped.setPages(pages);
                scoped.setOperations(operations);

                UIUtils.jsonWrite(response, scoped);
            } else {
                UIUtils.jsonWrite(response, ui);
            }
        }

        @Override
        public String toString() {
            return WebPlugin.class.getSimpleName() + "(_ui.json)";
        }
    }

}
