/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.engine.security;

import jmms.core.model.MetaEntity;
import jmms.core.model.MetaOperation;

import leap.core.annotation.Inject;
import leap.core.security.Authentication;
import leap.web.security.permission.PermissionManager;

/**
 * Tells whether a caller may run an operation: one with no scopes is allowed to anyone, one with
 * scopes to callers whose permissions imply them all.
 */
public class SecurityChecker {

    @Inject
    protected PermissionManager pm;

    public boolean hasPermission(String[] scopes, Authentication authc) {
        if (null == scopes || scopes.length == 0) {
            return true;
        }
        return null != authc && pm.checkPermissionImplies(scopes, authc.getPermissions());
    }

    public boolean hasOperation(MetaOperation op, Authentication authc) {
        return hasPermission(op.getScopes(), authc);
    }

    public EntitySecurities ofEntity(MetaEntity entity, Authentication authc) {
        return new EntitySecurities(entity.getUserPermsOrEmpty(), authc);
    }

    /**
     * The entity operations a caller may run, by the entity's user permissions.
     */
    public class EntitySecurities {
        private final MetaEntity.Perms perms;
        private final Authentication   authc;

        EntitySecurities(MetaEntity.Perms perms, Authentication authc) {
            this.perms = perms;
            this.authc = authc;
        }

        public boolean canCreate() {
            return hasPermission(perms.getCreateScope(), authc);
        }

        public boolean canUpdate() {
            return hasPermission(perms.getUpdateScope(), authc);
        }

        public boolean canDelete() {
            return hasPermission(perms.getDeleteScope(), authc);
        }

        public boolean canFind() {
            return hasPermission(perms.getFindScope(), authc);
        }

        public boolean canQuery() {
            return hasPermission(perms.getQueryScope(), authc);
        }
    }
}
