/*
 * Defines lifecycle hooks that DefaultUIProcessor calls on a component in a fixed order: validate,
 * preProcess and preProcessNested, then, after its processor and layout, postProcess and
 * postProcessNested. The nested hooks walk the object's readable bean properties. They apply
 * validate plus preProcess, or postProcess, to every UIProcessable found directly or inside maps,
 * iterables and arrays, passing the owning object as parent.
 */
package jmms.web.ui;

import java.util.Map;

import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;

/**
 * Indicate the UI Component can be processed by {@link UIProcessor}
 */
public interface UIProcessable<T extends UIProcessable> {

    default void validate(UIProcessContext context, T parent) {
        context.validate(this);
    }

    default void preProcess(UIProcessContext context, T parent) {
    }

    default void postProcess(UIProcessContext context, T parent) {
    }

    default void preProcessNested(UIProcessContext context, T parent) {
        processProperties(context, parent, this, true);
    }

    default void postProcessNested(UIProcessContext context, T parent) {
        processProperties(context, parent, this, false);
    }

    /**
     * The parent argument is not forwarded; o itself is passed on as the parent of the properties
     * found.
     */
    static void processProperties(UIProcessContext context, UIProcessable parent, UIProcessable o, boolean pre) {
        for (BeanProperty bp : BeanType.of(o.getClass()).getProperties()) {
            if (bp.isReadable()) {
                processProperty(context, o, bp.getValue(o), pre);
            }
        }
    }

    /**
     * Reaches only one level of processable objects: a child found here gets its own hooks, but
     * its nested hooks are not called. It therefore walks its own properties only if its hooks do
     * so. Maps contribute their values only, and any other value type is ignored.
     */
    static void processProperty(UIProcessContext context, UIProcessable parent, Object v, boolean pre) {
        if (null == v) {
            return;
        }

        //process single
        if (v instanceof UIProcessable) {
            if (pre) {
                ((UIProcessable)v).validate(context, parent);
                ((UIProcessable)v).preProcess(context, parent);
            }else {
                ((UIProcessable)v).postProcess(context, parent);
            }
            return;
        }

        //process map values
        if (v instanceof Map) {
            Map map = (Map) v;

            map.values().forEach(nv -> processProperty(context, parent, nv, pre));
            return;
        }

        //process iterable
        if (v instanceof Iterable) {
            for (Object nv : (Iterable) v) {
                processProperty(context, parent, nv, pre);
            }
            return;
        }

        //process array
        if (v instanceof Object[]) {
            for (Object nv : (Object[]) v) {
                processProperty(context, parent, nv, pre);
            }
            return;
        }
    }
}
