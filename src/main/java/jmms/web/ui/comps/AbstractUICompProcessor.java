package jmms.web.ui.comps;

import java.lang.reflect.Method;
import java.util.List;

import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIFeature;
import jmms.core.model.ui.UIOperation;
import jmms.web.ui.UICompProcessor;
import jmms.web.ui.UIProcessContext;

import leap.lang.Strings;
import leap.lang.Try;

/**
 * The abstract base class of {@link UICompProcessor} implementation which provides some helper methods.
 */
public abstract class AbstractUICompProcessor<C extends UIComponent> implements UICompProcessor<C> {

    /**
     * Ensure the entity of specified context is not null.
     */
    protected final void ensureEntityName(UIProcessContext context, C c){
        // Processors that read context.getEntity() call this first so a missing entity fails with
        // a message naming the component type.
        if(null == context.getEntity()) {
            throw new IllegalStateException("The 'entityName' must be specified for '" + c.getCtype() + "'");
        }
    }

    /**
     * This method is just an invoker
     * which first invoke {@link #doProcessSingleComponent(UIProcessContext, UIComponent)} and then invoke {@link #postProcessSingleComponent(UIProcessContext, UIComponent)}
     */
    @Override
    public final void processSingleComponent(UIProcessContext context, C c)  {
        // Post-processing always runs after the subclass step, so features, events and zones see
        // the component as that step left it.
        doProcessSingleComponent(context, c);
        postProcessSingleComponent(context, c);
    }

    protected abstract void doProcessSingleComponent(UIProcessContext context, C c);

    /**
     * Returns true if the specified field is a local join field of the inverse of the relation the context comes from.
     */
    protected final boolean isJoinField(UIProcessContext context, MetaField field) {
        if(!context.isFromRelation()) {
            return false;
        }
        MetaRelation fromRelation = context.getFromRelation();
        // The join fields are looked up on the inverse of the relation the context came from, on
        // the current entity's side.
        MetaRelation localRelation = context.getEntity().getRelation(fromRelation.getInverseRelationName());
        if (null != localRelation && null != localRelation.getJoinFields()) {
            // A field counts as a join field when its name matches a join field's local name
            // ignoring case.
            return localRelation.getJoinFields().stream().anyMatch(jr->jr.local.equalsIgnoreCase(field.getName()));
        } else {
            return false;
        }
    }

    /**
     * Invokes a declared method named by the prefix and the dash-less name if exists, otherwise:<br/>
     *
     * 1) {@link #processFeature(UIProcessContext, UIComponent, String, UIFeature)} if the component has {@link UIFeature}.<br/>
     * 2) {@link #processOnEvent(UIProcessContext, UIComponent, String, UIOperation)} if the component has {@link UIOperation} of 'on' event.<br/>
     * 3) {@link #processOpZone(UIProcessContext, UIComponent, String, List)} if the component has {@link UIOperation} for zone.<br/>
     */
    private void postProcessSingleComponent(UIProcessContext context, C c) {
        // Features are handled first, then 'on' events, then operation zones; a subclass relying
        // on one step's side effects must keep this order.
        if (null != c.getFeatures()) {
            c.getFeatures().forEach((name, feature) -> {
                // Dashes are dropped before the lookup, so a feature named "a-b" and one named
                // "ab" reach the same method.
                String methodName = "processFeature" + Strings.replace(name, "-", "");
                Method method = findProcessMethod(methodName);
                if (null != method) {
                    // The found method is invoked with (context, component, feature); its declared
                    // parameters must accept exactly these or the reflective call fails and the
                    // exception is rethrown unchecked.
                    Try.throwUnchecked(() -> method.invoke(this, context, c, feature));
                } else {
                    processFeature(context, c, name, feature);
                }
            });
        }
        if (null != c.getOnEvents()) {
            c.getOnEvents().forEach((name, op) -> {
                String methodName = "processOnEvent" + Strings.replace(name, "-", "");
                Method method = findProcessMethod(methodName);
                if (null != method) {
                    Try.throwUnchecked(() -> method.invoke(this, context, c, op));
                } else {
                    processOnEvent(context, c, name, op);
                }
            });
        }
        if (null != c.getOperations()) {
            c.getOperations().forEach((zone, ops) -> {
                // Zones whose operation list is null or empty are skipped entirely, so neither a
                // zone method nor processOpZone sees them.
                if(null != ops && !ops.isEmpty()) {
                    String methodName = "processOpZone" + Strings.replace(zone, "-", "");
                    Method method = findProcessMethod(methodName);
                    if (null != method) {
                        Try.throwUnchecked(() -> method.invoke(this, context, c, ops));
                    } else {
                        processOpZone(context, c, zone, ops);
                    }
                }
            });
        }
    }

    /**
     * Default does nothing; override to handle features with no dedicated named method.
     */
    protected void processFeature(UIProcessContext context, C c, String name, UIFeature feature) {

    }

    protected void processOnEvent(UIProcessContext context, C c, String name, UIOperation op) {

    }

    protected void processOpZone(UIProcessContext context, C c, String zone, List<UIOperation> ops) {

    }

    /**
     * Checks 2 names are same ignoring case and dashes.
     */
    protected final boolean nameMatch(String name, String expected) {
        // The dash-free comparison only runs after the plain case-insensitive check fails, so
        // "foo-bar" matches "FooBar".
        if(Strings.equalsIgnoreCase(name, expected)) {
            return true;
        }

        if(Strings.equalsIgnoreCase(Strings.replace(name, "-",""),Strings.replace(expected, "-",""))) {
            return true;
        }

        return false;
    }

    private Method findProcessMethod(String name) {
        // Matching ignores case, so the "processFeature" prefix plus a feature named "auto-save"
        // finds a declared method "processFeatureAutoSave"; only methods declared on the runtime
        // class itself are searched, not inherited ones.
        for (Method method : this.getClass().getDeclaredMethods()) {
            if (method.getName().equalsIgnoreCase(name)) {
                return method;
            }
        }
        return null;
    }
}
