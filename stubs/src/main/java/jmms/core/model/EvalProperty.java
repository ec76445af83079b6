/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.model;

import java.util.function.Consumer;

/**
 * A property whose value is an expression, bound once and applied when its object is written.
 */
public class EvalProperty {

    protected String           expr;
    protected String           resolvedName;
    protected Consumer<Object> resolvedSetter;

    public String getExpr() {
        return expr;
    }

    public void setExpr(String expr) {
        this.expr = expr;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }

    public Consumer<Object> getResolvedSetter() {
        return resolvedSetter;
    }

    public void setResolvedSetter(Consumer<Object> resolvedSetter) {
        this.resolvedSetter = resolvedSetter;
    }
}
