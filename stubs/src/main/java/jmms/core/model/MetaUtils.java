/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.ui.UIObj;

import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.reflect.Reflection;

/**
 * Copies of model objects.
 */
public class MetaUtils {

    /**
     * Returns a new object of the same class holding the simple properties (those that are no
     * collection, map or model object) and the dyna properties of the given one.
     */
    public static Object newWithSimpleAndDyna(UIObj o) {
        return applySimpleAndDynaExtension(o, Reflection.newInstance(o.getClass()));
    }

    /**
     * Sets the simple properties and the dyna properties of the given object onto the target, and
     * returns the target.
     */
    public static Object applySimpleAndDynaExtension(UIObj from, UIObj to) {
        for (BeanProperty bp : BeanType.of(from.getClass()).getProperties()) {
            if (bp.isField() && bp.isReadable() && bp.isWritable()) {
                Object v = bp.getValue(from);
                if (null != v && !(v instanceof Collection || v instanceof Map || v instanceof UIObj)) {
                    bp.setValue(to, v);
                }
            }
        }
        if (null != from.getDynaProperties()) {
            to.mustGetDynaProperties().putAll(from.getDynaProperties());
        }
        return to;
    }

    /**
     * The value of the key equal to the name, else of the first key equal to it ignoring case.
     */
    public static <V> V getIgnoreCase(Map<String, V> map, String name) {
        V v = map.get(name);
        if (null == v && null != name) {
            for (Map.Entry<String, V> e : map.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return v;
    }

    /**
     * Puts the entries of from into to, made when null; returns to.
     */
    public static <V> Map<String, V> putAll(Map<String, V> to, Map<String, V> from) {
        if (null == from) {
            return to;
        }
        Map<String, V> map = null == to ? new LinkedHashMap<>() : to;
        map.putAll(from);
        return map;
    }
}
