/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code. It reads the
 * app folder into a MetaApi and calls the features, plugins and readers in the engine's order.
 */
package jmms.engine;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jmms.core.Api;
import jmms.core.MetaResource;
import jmms.core.MetaSource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaField;
import jmms.core.model.MetaOperation;

import leap.core.BeanFactory;
import leap.db.model.DbColumnBuilder;
import leap.db.model.DbTable;
import leap.db.model.DbTableBuilder;
import leap.lang.convert.Converts;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.lang.path.Paths;
import leap.lang.yaml.YAML;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMappingBuilder;
import leap.orm.metadata.MetadataContext;
import leap.orm.metadata.OrmMetadataManager;
import leap.orm.naming.NamingStrategy;
import leap.web.App;
import leap.web.api.meta.model.MApiExtension;
import leap.web.api.meta.model.MApiModelBuilder;
import leap.web.route.Routes;

public class Host {
    private static final Log log = LogFactory.get(Host.class);

    public static final String BASE_PATH = "/api";

    protected final App                           app;
    protected final BeanFactory                   factory;
    protected final Config                        config;
    protected final OrmContext                    oc;
    protected final MetaApi                       api    = new MetaApi(BASE_PATH);
    protected final Map<String, MApiModelBuilder> models = new LinkedHashMap<>();
    protected final List<String>                  features = new ArrayList<>();
    protected List<Plugin>                        plugins;

    public Host(App app) {
        this.app = app;
        this.factory = app.factory();
        this.config = factory.getBean(Config.class);
        this.oc = factory.getBean(OrmContext.class);
    }

    public BeanFactory getFactory() {
        return factory;
    }

    public MetaApi getApi() {
        return api;
    }

    public Map<String, MApiModelBuilder> getModels() {
        return models;
    }

    public List<String> getFeatures() {
        return features;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void run() {
        for (Feature feature : factory.getBeans(Feature.class)) {
            String name = feature.checkFeatureEnabled();
            if (null != name) {
                features.add(name);
            }
        }
        log.info("Enabled features: {}", features);

        plugins = factory.getBeans(Plugin.class);
        PluginContext pc = new PluginContext();
        for (Plugin p : plugins) {
            p.setEnabled(pc, p.isDefaultEnabled());
            log.info("Plugin {} enabled: {}", p.getClass().getSimpleName(), p.isDefaultEnabled());
        }

        Context context = new Context();
        for (MetaResource mr : config.getResources("entities/**")) {
            Utils.exec(mr, () -> {
                if (plugins.stream().noneMatch(p -> p.readEntity(context, api, mr))) {
                    readEntity(mr);
                }
            });
        }
        for (MetaResource mr : config.getResources("operations/**")) {
            Utils.exec(mr, () -> {
                MetaOperation op = Converts.convert(decode(mr), MetaOperation.class);
                if (null == op.getId()) {
                    op.setId(baseName(mr));
                }
                api.getOperations().add(op);
            });
        }
        MetaSource source = new MetaSource(config);
        factory.getBeans(MetaReader.class).forEach(r -> r.readMeta(source, context, api));
        plugins.forEach(p -> p.postReadEntities(context, api));
        plugins.forEach(p -> p.postProcessApi(context, api));

        for (MetaEntity e : api.getEntities().values()) {
            createMapping(e);
            if (null != e.getUi()) {
                e.getUi().mergeFields(api, e);
            }
            MApiModelBuilder model = new MApiModelBuilder();
            model.setName(e.getName());
            model.setExtension(new MApiExtension());
            plugins.forEach(p -> p.postConvertApiModel(oc, api, e, model));
            models.put(e.getName(), model);
        }

        Routes routes = app.routes().addNested(api, BASE_PATH);
        plugins.forEach(p -> p.preCreateApi(api, oc, routes));

        Api deployed = new Api(api);
        plugins.forEach(p -> p.postDeployApi(deployed));
    }

    protected Map<?, ?> decode(MetaResource mr) {
        return YAML.decodeYamlOrJson(mr.getReal());
    }

    protected static String baseName(MetaResource mr) {
        return Paths.getFileNameWithoutExtension(mr.getReal().getFilename());
    }

    protected void readEntity(MetaResource mr) {
        MetaEntity e = Converts.convert(decode(mr), MetaEntity.class);
        e.setName(factory.getBean(NamingStrategy.class).entityName(baseName(mr)));
        e.getFields().forEach((name, f) -> f.setName(name));
        e.getRelations().forEach((name, r) -> r.setName(name));
        e.getQueries().forEach((name, q) -> q.setName(name));
        e.getOperations().forEach((id, op) -> {
            op.setId(id);
            op.setEntity(e.getName());
            api.getOperations().add(op);
        });
        Utils.setSource(e, mr.getReal());
        api.addEntity(e);
    }

    /**
     * Gives the entity a table in the data source and an entity mapping, by leap-orm's builders.
     */
    protected void createMapping(MetaEntity e) {
        NamingStrategy ns = oc.getNamingStrategy();
        DbTableBuilder table = new DbTableBuilder(ns.entityToTableName(e.getName()));
        for (MetaField f : e.getFields().values()) {
            if (!f.isPersistent()) {
                continue;
            }
            int length = null == f.getLength() ? 100 : f.getLength();
            DbColumnBuilder c = new DbColumnBuilder(ns.fieldToColumnName(f.getName()), typeCode(f.getType()), length);
            if (f.isIdentity()) {
                c.primaryKey().setAutoIncrement(true);
            } else if (f.isUnique()) {
                c.unique();
            }
            table.addColumn(c);
        }
        DbTable t = table.build();
        if (!oc.getDb().checkTableExists(t)) {
            oc.getDb().cmdCreateTable(t).execute();
        }
        EntityMappingBuilder emb = oc.getMappingStrategy().createEntityMappingByTable((MetadataContext) oc, t);
        emb.setEntityName(e.getName());
        factory.getBean(OrmMetadataManager.class).createEntity((MetadataContext) oc, emb.build());
    }

    protected static int typeCode(String type) {
        switch (null == type ? "string" : type.toLowerCase()) {
            case "text":     return Types.CLOB;
            case "integer":  return Types.INTEGER;
            case "long":     return Types.BIGINT;
            case "decimal":  return Types.DECIMAL;
            case "boolean":  return Types.BOOLEAN;
            case "datetime": return Types.TIMESTAMP;
            case "date":     return Types.DATE;
            default:         return Types.VARCHAR;
        }
    }
}
