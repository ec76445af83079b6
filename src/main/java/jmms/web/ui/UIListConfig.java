/*
 * Holds list and grid settings bound from configuration under the jmms.ui.list prefix, with each
 * field initializer as its default. DefaultUIProcessor reads defaultComponent as the ctype given
 * to generated lists that have none, and the column, length and width limits are exposed through
 * plain getters.
 */
package jmms.web.ui;

import leap.core.annotation.ConfigProperty;
import leap.core.annotation.Configurable;

@Configurable(prefix="jmms.ui.list")
public class UIListConfig {

    @ConfigProperty
    protected int maxColumns = 8;

    @ConfigProperty
    protected int maxLength = 500;

    @ConfigProperty
    protected int booleanMaxWidth = 80;

    @ConfigProperty
    protected int numberMaxWidth = 100;

    @ConfigProperty
    protected int datetimeMaxWidth = 160;

    @ConfigProperty
    protected int dateMaxWidth = 110;

    @ConfigProperty
    protected int titleMinWidth = 160;

    @ConfigProperty
    protected int userMaxWidth = 80;

    /**
     * Defaults to "m-grid"; a list given this ctype is then looked up under that bean name by
     * resolveProcessor.
     */
    @ConfigProperty
    protected String defaultComponent = "m-grid";

    @ConfigProperty
    protected int defaultBtnSizeBeforeMore = 3;

    public int getMaxColumns() {
        return maxColumns;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getBooleanMaxWidth() {
        return booleanMaxWidth;
    }

    public int getNumberMaxWidth() {
        return numberMaxWidth;
    }

    public int getDatetimeMaxWidth() {
        return datetimeMaxWidth;
    }

    public int getDateMaxWidth() {
        return dateMaxWidth;
    }

    public int getTitleMinWidth() {
        return titleMinWidth;
    }

    /**
     * Only the title and user widths, besides the fields read at startup, can be changed through
     * setters.
     */
    public void setTitleMinWidth(int titleMinWidth) {
        this.titleMinWidth = titleMinWidth;
    }

    public int getUserMaxWidth() {
        return userMaxWidth;
    }

    public void setUserMaxWidth(int userMaxWidth) {
        this.userMaxWidth = userMaxWidth;
    }

    public String getDefaultComponent() {
        return defaultComponent;
    }

    public int getDefaultBtnSizeBeforeMore() {
        return defaultBtnSizeBeforeMore;
    }
}
