/*
 * Static helpers for UI models: parsing field names out of compact "@m-field" layout strings,
 * writing a UI object as JSON to a web response, and detecting template expressions. A further
 * helper binds eval properties, so each UIObj in a tree gets a setter that evaluates its
 * expression and stores the result.
 */
package jmms.web.ui;

import java.util.Map;

import jmms.core.annotation.UIIgnore;
import jmms.core.model.EvalProperty;
import jmms.core.model.ui.UIObj;

import leap.core.spring.ExpressionFactory;
import leap.lang.Strings;
import leap.lang.beans.BeanProperty;
import leap.lang.beans.BeanTraverser;
import leap.lang.beans.BeanType;
import leap.lang.expression.Expression;
import leap.lang.json.JSON;
import leap.lang.json.JsonWriter;
import leap.web.Response;

public class UIUtils {

    public static String processLayoutFieldName(String ctype){
        //support full ctype like: @m-field name ...
        if(ctype.startsWith("@m-field")){
            return simpleLayoutNameParse(ctype);
        }
        return ctype;
    }

    protected static String simpleLayoutNameParse(String ctype){
        String[] ctypeSplit = Strings.splitWhitespaces(ctype);
        if(ctypeSplit.length >= 2 && !ctypeSplit[1].startsWith("-")){
            return ctypeSplit[1];
        }else {
            int i = 0;
            for (String str : ctypeSplit) {
                i++;
                // i already counts the current token, so ctypeSplit[i] is the next one, and the i
                // < length check keeps a trailing "-n" from overrunning the array.
                if(i < ctypeSplit.length && (str.equals("-n") || str.equals("--name"))){
                    return ctypeSplit[i];
                }
            }
        }
        return null;
    }

    public static void jsonWrite(Response response, Object ui) {
        // The property filter tests each bean property for the UIIgnore annotation.
        JsonWriter writer = JSON.writer(response.getWriter()).setPropertyFilter((bp)-> {
            return bp.isAnnotationPresent(UIIgnore.class);
        }).create();
        writer.bean(ui);
    }

    public static boolean isExpr(String s) {
        // Recognises both {{ }} and ${ } styles by their opening marker alone; null is not an
        // expression.
        if (null != s && (s.indexOf("{{") >= 0 || s.indexOf("${") >= 0)) {
            return true;
        }
        return false;
    }

    public static void resolveEvalProperties(ExpressionFactory ef, UIObj o) {
        if (null == o) {
            return;
        }

        // Only objects of UIObj classes are visited.
        new BeanTraverser(o).acceptClassesOnly(UIObj.class).traverse((meta, val) -> {
            if (null == val) {
                return;
            }

            if (val instanceof UIObj) {
                Map<String, EvalProperty> evalProperties = ((UIObj) val).getEvals();
                if (null == evalProperties) {
                    return;
                }

                BeanType bt = BeanType.of(val.getClass());
                evalProperties.forEach((name, ep) -> {
                    // Each eval needs a non-empty expression; otherwise the whole traversal fails.
                    if (Strings.isEmpty(ep.getExpr())) {
                        throw new IllegalStateException("The 'expr' must not be empty at eval property");
                    }

                    // The expression is created once here and reused by every call of the setter.
                    Expression expr = ef.createExpression(ep.getExpr());

                    // A matching bean property receives the value through its setter, and an
                    // unknown name is stored as a dyna property. Either way the expression is
                    // evaluated against the object that declared the eval, and a null result
                    // leaves the target unchanged.
                    BeanProperty bp = bt.tryGetProperty(name);
                    if (null != bp) {
                        ep.setResolvedSetter((bean) -> {
                            Object v = expr.getValue(val);
                            if (null != v) {
                                bp.setValue(bean, v);
                            }
                        });
                    } else {
                        ep.setResolvedSetter((bean) -> {
                            Object v = expr.getValue(val);
                            if (null != v) {
                                ((UIObj) bean).setDynaProperty(name, v);
                            }
                        });
                    }

                    ep.setResolvedName(name);
                });
            }
        });
    }
}
