/*
 * Holds form layout settings bound from configuration under the jmms.ui.form prefix, with each
 * field initializer as its default; DefaultUIProcessor reads defaultComponent as the ctype for
 * generated create and edit forms.
 */
package jmms.web.ui;

import leap.core.annotation.ConfigProperty;
import leap.core.annotation.Configurable;

@Configurable(prefix = "jmms.ui.form")
public class UIFormConfig {

    @ConfigProperty
    protected int maxOneColumnSize = 8;

    @ConfigProperty
    protected int maxTowColumnSize = 16;

    @ConfigProperty
    protected int maxOneColumnLength = 150;

    /**
     * Defaults to "m-form", which is also the ctype that containsForm looks for when deciding
     * whether a layout holds a form.
     */
    @ConfigProperty
    protected String defaultComponent = "m-form";

    @ConfigProperty
    protected int defaultLabelWidth = 100;

    @ConfigProperty
    protected int maxColsForDefaultLabelWidth = 2;

    public int getMaxOneColumnSize() {
        return maxOneColumnSize;
    }

    public int getMaxTowColumnSize() {
        return maxTowColumnSize;
    }

    public int getMaxOneColumnLength() {
        return maxOneColumnLength;
    }

    public String getDefaultComponent() {
        return defaultComponent;
    }

    public int getDefaultLabelWidth() {
        return defaultLabelWidth;
    }

    /**
     * Label width settings have setters as well as getters, so they can be changed after binding.
     */
    public void setDefaultLabelWidth(int defaultLabelWidth) {
        this.defaultLabelWidth = defaultLabelWidth;
    }

    public int getMaxColsForDefaultLabelWidth() {
        return maxColsForDefaultLabelWidth;
    }

    public void setMaxColsForDefaultLabelWidth(int maxColsForDefaultLabelWidth) {
        this.maxColsForDefaultLabelWidth = maxColsForDefaultLabelWidth;
    }
}
