package jmms.web.ui;

import java.util.List;

import jmms.core.model.ui.UIComponent;

/**
 * Handles components of one kind; beans are looked up by ctype or crud name.
 */
public interface UICompProcessor<C extends UIComponent> {

    /**
     * Returns the component class according to the ctype.
     */
    Class<? extends UIComponent> getComponentClass(String ctype);

    /**
     * Process the given component
     */
    void processSingleComponent(UIProcessContext context, C comp);

    /**
     * Process the given component at the layout item
     */
    default void processLayoutComponent(UIProcessContext context,UIComponent top, List<Object> layout, int index, C c){
        // By default a layout item is handled like a standalone component.
        processSingleComponent(context, c);
    }
}
