/*
 * Stand-in for the host engine that loads this plug-in: not the plug-in's own code.
 */
package jmms.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a UI property that is read at processing time and left out of the UI JSON.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface UIIgnore {
}
