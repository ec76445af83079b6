/*
 * Carries form component settings: view mode, label width, a cancel flag and a toolbar of edit
 * buttons. Field lists given through setFields are stored in the inherited layout. When cancel is
 * not set explicitly, whether it is enabled depends on whether the form is embedded.
 */
package jmms.web.ui.model;

import java.util.List;

import jmms.core.annotation.UIIgnore;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIObj;

import leap.lang.json.JsonName;

public class UIForm extends UIComponent {

    protected Boolean forceView;

    protected Toolbar toolbar;

    @JsonName("labelWidth")
    protected Number labelWidth;

    @UIIgnore
    protected List<Object> fields;

    @UIIgnore
    protected Boolean cancel;

    public Boolean getForceView() {
        return forceView;
    }

    public void setForceView(Boolean forceView) {
        this.forceView = forceView;
    }

    /**
     * Creates the toolbar on first call, so callers can write to it without a null check.
     */
    public Toolbar mustGetToolbar() {
        if (null == toolbar) {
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

    public Number getLabelWidth() {
        return labelWidth;
    }

    public void setLabelWidth(Number labelWidth) {
        this.labelWidth = labelWidth;
    }

    /**
     * Stores the list in the inherited layout rather than in the fields member.
     */
    public void setFields(List<Object> fields) {
        this.layout = fields;
    }

    public Boolean getCancel() {
        return cancel;
    }

    public void setCancel(Boolean cancel) {
        this.cancel = cancel;
    }


    public static class Toolbar extends UIObj {

        protected List<Object> editBtns;

        public List<Object> getEditBtns() {
            return editBtns;
        }

        public void setEditBtns(List<Object> editBtns) {
            this.editBtns = editBtns;
        }
    }

    /**
     * An explicit cancel value wins; when it is unset, cancel is enabled only for forms that are
     * not embedded.
     */
    public boolean isCancelEnabled(){
        return this.cancel != null ? this.cancel : !isEmbedded$();
    }
}
