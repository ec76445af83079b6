/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import jmms.core.model.EvalProperty;

import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanType;
import leap.lang.beans.DynaProps;
import leap.lang.beans.PreSerializable;
import leap.lang.convert.Converts;
import leap.lang.enums.Bool;
import leap.lang.json.JsonIgnore;
import leap.lang.json.JsonSetting;

/**
 * Base of the UI objects: unknown JSON keys are kept as dyna properties, and bound eval properties
 * are applied before the object is written; null properties are not written.
 */
@JsonSetting(ignoreNull = Bool.TRUE)
public class UIObj implements DynaProps, PreSerializable {

    @JsonIgnore
    protected Map<String, Object> dynaProperties;

    @JsonIgnore
    protected Map<String, EvalProperty> evals;

    @Override
    public Map<String, Object> getDynaProperties() {
        return dynaProperties;
    }

    @Override
    public void setDynaProperties(Map<String, Object> dynaProperties) {
        this.dynaProperties = dynaProperties;
    }

    public Map<String, Object> mustGetDynaProperties() {
        if (null == dynaProperties) {
            dynaProperties = new LinkedHashMap<>();
        }
        return dynaProperties;
    }

    public Map<String, EvalProperty> getEvals() {
        return evals;
    }

    public void setEvals(Map<String, EvalProperty> evals) {
        this.evals = evals;
    }

    /**
     * Returns this object as the given class: the same object if it is of that class, else a new
     * one holding its properties (those the class lacks become dyna properties).
     */
    @SuppressWarnings("unchecked")
    public <T extends UIObj> T as(Class<T> type) {
        if (type == getClass()) {
            return (T) this;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (null != dynaProperties) {
            map.putAll(dynaProperties);
        }
        for (BeanProperty bp : BeanType.of(getClass()).getProperties()) {
            if (bp.isField() && bp.isReadable() && !bp.isAnnotationPresent(JsonIgnore.class)) {
                Object v = bp.getValue(this);
                if (null != v) {
                    map.put(bp.getName(), v);
                }
            }
        }
        T o = Converts.convert(map, type);
        o.setEvals(evals);
        return o;
    }

    @Override
    public void preSerialize() {
        if (null != evals) {
            evals.values().forEach(ep -> {
                if (null != ep.getResolvedSetter()) {
                    ep.getResolvedSetter().accept(this);
                }
            });
        }
    }
}
