/*
 * Holds a detail view's settings: whether its header shows, whether menus are generated
 * automatically, which relations those menus cover, and the menu list itself. The processor reads
 * these settings and fills the menus. When the view is opened from a relation, preProcess hides
 * the header by default.
 */
package jmms.web.ui.comps;

import java.util.ArrayList;
import java.util.List;

import jmms.core.annotation.UIIgnore;
import jmms.core.model.ui.UIComponent;
import jmms.core.model.ui.UIMenu;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.UIProcessable;

/**
 * Displays the entity with menus for its relation views.
 */
public class UIDetailView extends UIComponent implements UIProcessable {

	protected Boolean showHeader;

	@UIIgnore
	protected Boolean autoGen;

	/**
	 * Relations to generate menus for: "*" all, "-x" exclude relation "x"
	 */
	@UIIgnore
	protected String[] relations;

	@UIIgnore
	protected Boolean forceView;

	protected List<UIMenu> menus;

	public Boolean getShowHeader() {
		return showHeader;
	}

	public void setShowHeader(Boolean showHeader) {
		this.showHeader = showHeader;
	}

	public boolean isAutoGen() {
		// Treats an unset flag as false, so menus are generated only when autoGen is explicitly
		// true.
		return null != autoGen && autoGen;
	}

	public Boolean getAutoGen() {
		return autoGen;
	}

	public void setAutoGen(Boolean autoGen) {
		this.autoGen = autoGen;
	}

	public Boolean getForceView() {
		return forceView;
	}

	public void setForceView(Boolean forceView) {
		this.forceView = forceView;
	}

	public String[] getRelations() {
		return relations;
	}

	public void setRelations(String[] relations) {
		this.relations = relations;
	}

	/**
	 * Creates the list on first use so callers can add to it; getMenus may still return null until
	 * this is called.
	 */
	public List<UIMenu> mustGetMenus() {
		if(null == menus) {
			menus = new ArrayList<>();
		}
		return menus;
	}

	public List<UIMenu> getMenus() {
		return menus;
	}

	public void setMenus(List<UIMenu> menus) {
		this.menus = menus;
	}

	@Override
	public void preProcess(UIProcessContext context, UIProcessable parent) {
		// An explicit showHeader value is kept; only an unset one is turned off, and only for
		// views reached through a relation.
		if(null == showHeader && context.isFromRelation()) {
			showHeader = false;
		}
	}
}
