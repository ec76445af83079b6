/*
 * Entry points for entity UI processing: generating default components, processing an entity's UI,
 * and processing one page.
 */
package jmms.web.ui;

import jmms.core.model.MetaEntityUI;
import jmms.core.model.ui.UIGen;
import jmms.core.model.ui.UIPage;

public interface UIProcessor {

    void processGen(UIProcessContext context, MetaEntityUI ui, UIGen gen);

    void processUI(UIProcessContext context, MetaEntityUI ui);

    void processPage(UIProcessContext context, UIPage page);

}
