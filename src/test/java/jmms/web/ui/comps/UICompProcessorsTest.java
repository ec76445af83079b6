/*
 * Boots the example app, then tests the grid, form and detail-view processors against the Employee
 * entity's resolved UI definition and against fields built by hand. The "m-grid" and "m-form"
 * processors come from the host factory as UICompProcessor beans, and UIDetailViewProcessor is
 * created directly. The checks cover column widths and toolbars, dropping or hiding columns past a
 * maximum, tree settings, form row layout and one-line fields, and which relations get generated.
 */
package jmms.web.ui.comps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaField;
import jmms.core.model.MetaRelation;
import jmms.web.AppTestBase;
import jmms.web.ui.UICompProcessor;
import jmms.web.ui.UIProcessContext;
import jmms.web.ui.model.UIDef;
import jmms.web.ui.model.UIGrid;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The grid, form and detail-view rules, through the processors of the running example.
 */
public class UICompProcessorsTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    /**
     * Builds n fields named f1 to fn. The field named oneLine gets length 1000, which the layout
     * checks show placed on a row of its own. Passing null, or a name outside the range, makes no
     * field long.
     */
    private static List<MetaField> fields(int n, String oneLine) {
        List<MetaField> fields = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            MetaField f = new MetaField();
            f.setName("f" + i);
            if (f.getName().equals(oneLine)) {
                f.setLength(1000);
            }
            fields.add(f);
        }
        return fields;
    }

    @Test
    public void gridColumnsFollowTheListRulesAndWidthsTheTypes() throws Exception {
        // Reads the definition the running app already resolved for Employee, so it checks the
        // app's own processing and not a fresh processor call.
        UIDef def = (UIDef) host().getApi().getEntity("Employee").getUi().getResolvedDef();
        UIGrid grid = (UIGrid) def.getList();
        // Each column prints as its key, followed by its min and max widths only where they are
        // set. For example, "name min 160" has a min width and no max.
        assertEquals("[name min 160, email, hiredAt max 160, active max 80, createdBy max 80, departmentId max 100]",
                     grid.getColumns().stream().map(c -> c.getKey() + (null != c.getMinWidth() ? " min " + c.getMinWidth() : "")
                             + (null != c.getMaxWidth() ? " max " + c.getMaxWidth() : "")).collect(Collectors.toList()).toString());
        assertEquals("[create]", grid.getToolbar().getBtns().toString());
        assertEquals("[edit, del]", grid.getToolbar().getSingleBtns().toString());
        assertEquals(false, grid.getShowSelection());
    }

    @Test
    public void columnsPastTheMaximumAreDroppedOrHidden() throws Exception {
        UIGridProcessor processor = (UIGridProcessor) host().getFactory().getBean(UICompProcessor.class, "m-grid");
        MetaEntityUI ui = new MetaEntityUI();
        // A fresh ui that only caps list columns at 2. The context is built from the api and this
        // ui, with every other argument left null.
        ui.setMaxListColumns(2);
        UIProcessContext context = new UIProcessContext(null, host().getApi(), null, null, null, ui);

        UIGrid grid = new UIGrid();
        // Without hideOtherColumns, four fields give two columns, and the last two are dropped.
        assertEquals(2, processor.newListColumns(context, fields(4, null), grid).size());

        grid.setHideOtherColumns(true);
        // With hideOtherColumns set, all four columns are kept: the two within the cap leave
        // hidden unset (null) and the other two are hidden.
        List<UIGrid.Column> columns = processor.newListColumns(context, fields(4, null), grid);
        assertEquals("[null, null, true, true]", columns.stream().map(c -> String.valueOf(c.getHidden())).collect(Collectors.toList()).toString());
    }

    @Test
    public void treeSettingsWithoutAContextEntity() throws Exception {
        UIGrid grid = new UIGrid();
        grid.setTreeEntity("Department");
        // Uses the three-argument context with no entity. The parent field is still found as
        // "parentId" on Department, while the target field stays null.
        grid.getTreeSettings().preProcess(new UIProcessContext(null, host().getApi(), null), grid);
        assertEquals("parentId", grid.getTreeSettings().getParentField());
        assertEquals(null, grid.getTreeSettings().getTargetField());
    }

    @Test
    public void formColumnsByFieldCountAndOneLineFields() throws Exception {
        UIFormProcessor processor = (UIFormProcessor) host().getFactory().getBean(UICompProcessor.class, "m-form");
        // Eight fields with none long come back as a flat list and are not grouped into rows.
        assertEquals("[f1, f2, f3, f4, f5, f6, f7, f8]", processor.createLayout(null, fields(8, null), true).toString());
        // Ten fields go into rows of two. f3 is long, so the full row [f1, f2] is closed and f3
        // takes its own row. Pairing then resumes, and the odd f10 is left alone at the end with
        // no padding.
        assertEquals("[[f1, f2], [f3], [f4, f5], [f6, f7], [f8, f9], [f10]]", processor.createLayout(null, fields(10, "f3"), true).toString());
        // Eighteen fields with false go into rows of three. The long f17 closes the partial row of
        // f16, which is padded with two empty cells, and then f18 is left alone and unpadded.
        assertEquals("[[f1, f2, f3], [f4, f5, f6], [f7, f8, f9], [f10, f11, f12], [f13, f14, f15], [f16, , ], [f17], [f18]]",
                     processor.createLayout(null, fields(18, "f17"), false).toString());

        MetaField editOnly = fields(1, null).get(0);
        editOnly.setEditFormOneLine(true);
        // The edit one-line flag alone makes shouldOneLine true for true.
        assertTrue(processor.shouldOneLine(editOnly, true));
        editOnly.setEditFormOneLine(null);
        editOnly.setInput("Select");
        editOnly.setLength(1000);
        // With the flag cleared, a Select input stays off a row of its own for false, even at
        // length 1000.
        assertFalse(processor.shouldOneLine(editOnly, false));
    }

    @Test
    public void detailViewRelationRules() throws Exception {
        UIDetailViewProcessor processor = new UIDetailViewProcessor();
        MetaRelation roles = new MetaRelation();
        roles.setName("roles");
        // A null list generates every relation, and so does "*".
        assertTrue(processor.shouldGen(roles, null));
        assertTrue(processor.shouldGen(roles, new String[]{"*"}));
        // An exclusion "-roles" wins over "*", and a list that names only other relations leaves
        // roles out.
        assertFalse(processor.shouldGen(roles, new String[]{"*", "-roles"}));
        assertFalse(processor.shouldGen(roles, new String[]{"tags"}));
        // Naming roles both included and excluded still generates it.
        assertTrue(processor.shouldGen(roles, new String[]{"roles", "-roles"}));
    }
}
