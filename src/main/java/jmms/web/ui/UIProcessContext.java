/*
 * Carries what component processing needs: validator, API model, ORM context, current entity with
 * its mapping and UI, and optionally the entity and relation it was reached from. All fields are
 * final, so newOfEntity and newOfRelation build a fresh context when a component names another
 * entity. Nested components can therefore switch entity without affecting their siblings. validate
 * and error turn failures into exceptions whose messages name the current entity.
 */
package jmms.web.ui;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaRelation;

import leap.core.validation.BeanValidator;
import leap.core.validation.ValidationException;
import leap.orm.OrmContext;
import leap.orm.mapping.EntityMapping;

public class UIProcessContext {

    protected final BeanValidator  validator;
    protected final MetaApi        api;
    protected final OrmContext     ormContext;
    protected final MetaEntity     entity;
    protected final EntityMapping  mapping;
    protected final MetaEntityUI   ui;
    protected final MetaEntity     fromEntity;
    protected final MetaRelation   fromRelation;

    /**
     * Root context with no entity; validate and error read entity.getName(), so they expect an
     * entity to be set.
     */
    public UIProcessContext(BeanValidator validator, MetaApi api, OrmContext ormContext){
        this(validator,api,ormContext,null,null,null,null,null);
    }

    public UIProcessContext(BeanValidator validator, MetaApi api, OrmContext ormContext,
                            MetaEntity entity, EntityMapping mapping, MetaEntityUI ui){
        this(validator,api,ormContext,entity,mapping,ui,null,null);
    }

    public UIProcessContext(BeanValidator validator, MetaApi api, OrmContext ormContext,
                            MetaEntity entity, EntityMapping mapping, MetaEntityUI ui, MetaEntity fromEntity, MetaRelation fromRelation) {
        this.validator = validator;
        this.api = api;
        this.ormContext = ormContext;
        this.entity = entity;
        this.mapping = mapping;
        this.ui = ui;
        this.fromEntity = fromEntity;
        this.fromRelation = fromRelation;
    }

    /**
     * Derives a context from a parent: the parent's entity becomes fromEntity, and the parent's
     * validator, API and ORM context are shared.
     */
    public UIProcessContext(UIProcessContext fromContext, MetaRelation fromRelation, MetaEntity entity, EntityMapping mapping, MetaEntityUI ui){
        this.validator   = fromContext.validator;
        this.api         = fromContext.getApi();
        this.ormContext  = fromContext.getOrmContext();
        this.entity      = entity;
        this.mapping     = mapping;
        this.ui          = ui;
        this.fromEntity  = fromContext.getEntity();
        this.fromRelation= fromRelation;
    }

    public BeanValidator getValidator() {
        return validator;
    }

    public MetaApi getApi(){
        return api;
    }

    public OrmContext getOrmContext() {
        return ormContext;
    }

    public MetaEntity getEntity() {
        return entity;
    }

    /**
     * Looks the name up through the API, not through the current entity; returns null when the
     * name is unknown.
     */
    public MetaEntity getEntity(String name){
        return api.getEntity(name);
    }

    /**
     * error always throws, so a returned entity is never null; at is used only for its class name
     * in the message.
     */
    public MetaEntity mustGetEntity(Object at, String name){
        MetaEntity entity = getEntity(name);
        if(null == entity){
            error(at,"entity '" + name + "' not found");
        }
        return entity;
    }

    public EntityMapping getMapping() {
        return mapping;
    }

    /**
     * Uses tryGetEntityMapping, unlike newOfEntity and newOfRelation, which use getEntityMapping.
     */
    public EntityMapping getMapping(String name){
        return ormContext.getMetadata().tryGetEntityMapping(name);
    }

    public MetaEntityUI getUi(){
        return ui;
    }

    public boolean isFromRelation(){
        return null != fromRelation;
    }

    public MetaEntity getFromEntity() {
        return fromEntity;
    }

    public MetaRelation getFromRelation() {
        return fromRelation;
    }

    public UIProcessContext newOfEntity(MetaEntity entity){
        EntityMapping   em = ormContext.getMetadata().getEntityMapping(entity.getName());
        // An entity without UI metadata gets an empty MetaEntityUI, so getUi on a derived context
        // is not null.
        MetaEntityUI    ui = entity.getUi();
        if(null == ui){
            ui = new MetaEntityUI();
        }
        return new UIProcessContext(validator,api,ormContext,
                entity, em, ui);
    }

    /**
     * entity is the source of the relation and is stored as fromEntity; targetEntity becomes the
     * current entity.
     */
    public UIProcessContext newOfRelation(MetaEntity entity,MetaRelation relation, MetaEntity targetEntity){
        EntityMapping   em = ormContext.getMetadata().getEntityMapping(targetEntity.getName());
        MetaEntityUI    ui = targetEntity.getUi();
        if(null == ui){
            ui = new MetaEntityUI();
        }
        return new UIProcessContext(validator,api,ormContext,
                targetEntity, em, ui, entity, relation);
    }

    public void validate(Object o) {
        try{
            // The validation name is the object's simple class name.
            validator.validate(o.getClass().getSimpleName(),o);
        }catch(ValidationException e){
            // Rethrows with the entity name prefixed, e.g. "Error at ui of entity 'Order', "
            // followed by the original message.
            throw new ValidationException("Error at ui of entity '" + entity.getName() + "', "+ e.getMessage());
        }
    }

    public void error(Object o, String message){
        // Example message: "Error at ui of entity 'Order', UIForm : field missing".
        throw new IllegalStateException("Error at ui of entity '" + entity.getName() + "', "+
                o.getClass().getSimpleName() + " : " + message);
    }
}
