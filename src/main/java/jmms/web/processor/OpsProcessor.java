/*
 * Registers a GET route at the configured ops path that answers, as JSON, which operations the
 * current caller may use. preCreateApi binds a new OpsHandler to the API and installs it on the
 * routes. On each request the handler checks, against the request's authentication through the
 * SecurityChecker, first the API operations that have no entity, then the web UI operations, then
 * each entity's generated, custom, UI and row-level operations. Permitted names become keys mapped
 * to an empty string, and the per-entity results sit under the "entities" key.
 */
package jmms.web.processor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaOperation;
import jmms.core.model.MetaWeb;
import jmms.core.parser.GensParser;
import jmms.engine.security.SecurityChecker;
import jmms.web.WebConfig;
import jmms.web.WebPlugin;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.lang.New;
import leap.orm.OrmContext;
import leap.web.Handler;
import leap.web.Request;
import leap.web.Response;
import leap.web.route.Routes;

public class OpsProcessor {

    @Inject
    private WebConfig webConfig;

    @Inject
    private SecurityChecker sc;

    private OpsHandler handler;

    public void preCreateApi(MetaApi api, OrmContext oc, Routes routes) {

        // The field is overwritten on each call, so only the handler from the most recent API is
        // kept here.
        handler = new OpsHandler(api);

        //ops.json
        routes.create().get(webConfig.getOpsPath(), handler).enableCors().disableCsrf().apply(true);
    }

    protected class OpsHandler implements Handler {

        private final MetaApi api;

        public OpsHandler(MetaApi api) {
            this.api = api;
        }

        @Override
        public void handle(Request request, Response response) throws Throwable {
            Authentication authc = request.getAuthentication();

            // Insertion order is kept, so the JSON lists API operations first, then web UI
            // operations, then the "entities" entry; for operations only the key matters, since
            // the value is always an empty string.
            Map<String, Object> scoped = new LinkedHashMap<>();

            // Holds every entity-free API operation whether or not it is permitted, so the clash
            // check below also catches UI operations that reuse the id of an operation this caller
            // cannot see.
            Map<String, MetaOperation> all = new HashMap<>();

            for (MetaOperation op : api.getOperations()) {
                // Entity-bound operations are reported under their entity further down, not at the
                // top level.
                if (null != op.getEntity()) {
                    continue;
                }

                all.put(op.getId(), op);

                if (sc.hasOperation(op, authc)) {
                    scoped.put(op.getId(), "");
                }
            }

            MetaWeb web = api.getWeb();
            if (null != web && null != web.getOperations()) {
                web.getOperations().forEach((k, uiOperation) -> {
                    if (all.containsKey(k)) {
                        // The clash is detected while handling a request, so every request to this
                        // route fails until the duplicate id is removed.
                        throw new IllegalStateException("The ui operation '" + k + "' already exists at api operation '" + all.get(k) + "'");
                    }

                    if (sc.hasPermission(uiOperation.getScopes(), authc)) {
                        scoped.put(k, "");
                    }
                });
            }

            Map<String, Map> entities = new LinkedHashMap<>();

            scoped.put("entities", entities);

            api.getEntities().values().forEach(entity -> {
                Map ops = new LinkedHashMap<>();

                // Names a UI operation may not grant by itself: the generated operation names
                // plus, once added below, each custom operation id.
                Set<String> entityAll = New.hashSet("create", "update", "delete", "find", "query", "list", "edit");

                // An entity that declares no gens generates none of these operations.
                GensParser.Gens gens = null == entity.getGens() ? new GensParser.Gens() : entity.getGens();

                SecurityChecker.EntitySecurities secs = sc.ofEntity(entity, authc);

                if (gens.isCreateDeclared() && secs.canCreate()) {
                    ops.put("create", "");
                }

                // Granting update also exposes the "edit" alias, just as query exposes "list"
                // below.
                if (gens.isUpdateDeclared() && secs.canUpdate()) {
                    ops.put("update", "");
                    ops.put("edit", "");
                }

                if (gens.isDeletedDeclared() && secs.canDelete()) {
                    ops.put("delete", "");
                }

                if (gens.isFindDeclared() && secs.canFind()) {
                    ops.put("find", "");
                }

                if (gens.isQueryDeclared() && secs.canQuery()) {
                    ops.put("query", "");
                    ops.put("list", "");
                }

                //custom ops

                for (MetaOperation customOp : entity.getCustomOperations()) {
                    // The id is added before the permission check, so a UI operation with the same
                    // id cannot grant a custom operation the checker denied.
                    entityAll.add(customOp.getId());

                    if (sc.hasOperation(customOp, authc)) {
                        ops.put(customOp.getId(), "");
                    }
                }

                //check ui ops
                MetaEntityUI ui = entity.getUi();
                if (null != ui && null != ui.getOperations()) {
                    // A permitted UI operation is added only if its name is new: "export" is
                    // added, while "delete" stays as the gens and securities decided. A UI
                    // operation that is not permitted always removes its key, even one granted
                    // above.
                    ui.getOperations().forEach((k, uiOperation) -> {
                        if (sc.hasPermission(uiOperation.getScopes(), authc)) {
                            if (!entityAll.contains(k)) {
                                ops.put(k, "");
                            }
                        } else {
                            ops.remove(k);
                        }
                    });
                }

                //row ops
                if (null != entity.getRowSecurity()) {
                    MetaEntity.Perms opsPerms = entity.getRowSecurity().getOpsPerms();
                    if (null != opsPerms) {
                        // Unlike the other entries, row operations map to the scope arrays
                        // themselves, and the "__row_ops__" key is only added when at least one
                        // scope array is non-empty.
                        Map<String, String[]> rowOps = new LinkedHashMap<>();

                        if (opsPerms.getCreateScope().length > 0) {
                            rowOps.put("create", opsPerms.getCreateScope());
                        }

                        if (opsPerms.getUpdateScope().length > 0) {
                            rowOps.put("update", opsPerms.getUpdateScope());
                            rowOps.put("edit", opsPerms.getUpdateScope());
                        }

                        if (opsPerms.getDeleteScope().length > 0) {
                            rowOps.put("delete", opsPerms.getDeleteScope());
                        }

                        if (opsPerms.getFindScope().length > 0) {
                            rowOps.put("find", opsPerms.getFindScope());
                        }

                        if (opsPerms.getQueryScope().length > 0) {
                            rowOps.put("query", opsPerms.getQueryScope());
                            rowOps.put("list", opsPerms.getQueryScope());
                        }

                        if (!rowOps.isEmpty()) {
                            ops.put("__row_ops__", rowOps);
                        }
                    }
                }

                // Entities are keyed by name, and a later entity with the same name replaces the
                // earlier map.
                entities.put(entity.getName(), ops);

            });

            response.setContentType("application/json;charset=UTF-8");

            response.getJsonWriter().map(scoped);
        }

        @Override
        public String toString() {
            return WebPlugin.class.getSimpleName() + "(_ops.json)";
        }
    }

}
