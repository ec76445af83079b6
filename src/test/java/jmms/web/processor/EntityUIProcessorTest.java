/*
 * Checks entity UI files and what the processor derives from them. readUIs builds a fresh MetaApi
 * with Department and Employee parsed from the example entity files, writes each UI file to a
 * temporary folder, and passes it to readEntity. It then calls postReadEntities once, which merges
 * and validates. assertFails expects an IllegalStateException that names both the problem and the
 * last file. The HTTP tests read the _ui.json endpoints as anonymous or scoped callers, and the
 * last tests inspect the booted host's entities, gens and API models for defaults set at start.
 */
package jmms.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jmms.core.MetaResource;
import jmms.core.model.MetaApi;
import jmms.core.model.MetaEntity;
import jmms.core.model.MetaEntityUI;
import jmms.core.model.MetaRelation;
import jmms.core.parser.GensParser;
import jmms.engine.Context;
import jmms.web.AppTestBase;

import leap.lang.json.JSON;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Entity UI files, the entity UI endpoint, entity defaults and the API model flag, on the example.
 */
public class EntityUIProcessorTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    private static MetaEntity entity(String name) throws Exception {
        // The JSON is read straight from the example folder rather than through the host, so the
        // result is detached from the host's model.
        String json = new String(Files.readAllBytes(new File("example/app/entities/" + name + ".json").toPath()), "UTF-8");
        MetaEntity e = JSON.decode(json, MetaEntity.class);
        // The decoded JSON holds no names: the entity name comes from the file name, and each
        // field and relation name comes from its map key, because the processor looks them up by
        // name.
        e.setName(name);
        e.getFields().forEach((k, f) -> f.setName(k));
        e.getRelations().forEach((k, r) -> r.setName(k));
        return e;
    }

    /**
     * Reads the given UI files, as name and content pairs, over fresh Department and Employee entities.
     */
    private static MetaApi readUIs(String... files) throws Exception {
        MetaApi api = new MetaApi("/api");
        api.addEntity(entity("Department"));
        api.addEntity(entity("Employee"));
        // The processor bean comes from the booted host, but the api and context are fresh, so the
        // host's own model is left untouched.
        EntityUIProcessor processor = host().getFactory().getBean(EntityUIProcessor.class);
        Context context = new Context();
        Path dir = Files.createTempDirectory("ui");
        for (int i = 0; i < files.length; i += 2) {
            Path file = dir.resolve(files[i]);
            Files.write(file, files[i + 1].getBytes("UTF-8"));
            // readEntity must claim each file by returning true.
            assertTrue(processor.readEntity(context, api, new MetaResource(files[i], file.toFile())));
        }
        // Merging and checks happen here, after every file is read, so validation errors are
        // thrown from this call.
        processor.postReadEntities(context, api);
        return api;
    }

    private static void assertFails(String message, String... files) throws Exception {
        try {
            readUIs(files);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            // The message must also name the file; files[files.length - 2] is the last file name,
            // the failing one in these single-file cases.
            assertTrue(e.getMessage(), e.getMessage().contains(files[files.length - 2]));
        }
    }

    @Test
    public void uiFilesAreReadMergedAndResolved() throws Exception {
        // Two files for the entity UI and one for its employees relation; the yaml file adds
        // maxListColumns and a parentId entry to the fields from the json file.
        MetaApi api = readUIs("Department@.json", "{\"gen\": \"list\", \"fields\": {\"name\": {\"list\": true}}}",
                              "Department@.yaml", "maxListColumns: 3\nfields:\n  parentId:\n    list: false\n",
                              "Department@employees.json", "{\"gen\": \"list, create\"}");
        MetaEntityUI ui = api.getEntity("Department").getUi();
        // Fields from both files are kept in first-seen order: name, then parentId.
        assertEquals("[name, parentId]", ui.getFields().keySet().toString());
        assertEquals(Integer.valueOf(3), ui.getMaxListColumns());
        // The entity files ask only for list; create comes from the relation file and applies only
        // to the relation's UI.
        assertTrue(ui.getResolvedGen().hasList() && !ui.getResolvedGen().hasCreate());
        assertTrue(ui.getRelations().get("employees").getUi().getResolvedGen().hasCreate());

        EntityUIProcessor processor = host().getFactory().getBean(EntityUIProcessor.class);
        // A name without @ is not a UI file, and a name with nothing before @ names no entity, so
        // readEntity declines both.
        assertTrue(!processor.readEntity(new Context(), api, new MetaResource("Department.json", new File("Department.json"))));
        assertTrue(!processor.readEntity(new Context(), api, new MetaResource("@x.json", new File("@x.json"))));
    }

    @Test
    public void unknownNamesAndToOneRelationUIsFail() throws Exception {
        assertFails("Entity 'Nope' not found", "Nope@.json", "{\"gen\": \"*\"}");
        assertFails("Field 'nope' must be exists", "Department@.json", "{\"fields\": {\"nope\": {}}}");
        assertFails("Relation 'nope' must be exists", "Department@.json", "{\"relations\": {\"nope\": {}}}");
        assertFails("Relation 'nope' not defined", "Department@nope.json", "{\"gen\": \"*\"}");
        // parent is a to-one relation of Department, and only to-many relations may have UI files.
        assertFails("Relation 'parent' must be to-many", "Department@parent.json", "{\"gen\": \"*\"}");
    }

    @Test
    public void nullEntriesAreDropped() throws Exception {
        MetaEntityUI ui = readUIs("Department@.json", "{\"fields\": {\"name\": null, \"parentId\": {\"list\": false}}, "
                                                    + "\"relations\": {\"employees\": null}}").getEntity("Department").getUi();
        // A null entry removes that field or relation instead of keeping an empty one.
        assertEquals("[parentId]", ui.getFields().keySet().toString());
        assertTrue(null == ui.getRelations() || ui.getRelations().isEmpty());
    }

    @Test
    public void entityUIOfAnEntityWithoutUserPermissions() throws Exception {
        newSession();
        // For an anonymous caller Department has no operations, yet its list, create and edit
        // pages are still generated.
        Map<String, Object> ui = json("/api/department/_ui.json");
        assertEquals("{}", ui.get("operations").toString());
        Map<String, Object> pages = (Map<String, Object>) ui.get("pages");
        // Map toString fixes both the keys and their order, so any change to the generated layout
        // shows up here.
        assertEquals("{ctype=m-grid, crud=list, entityName=Department, embedded$=false, showSelection=false, "
                   + "columns=[{key=name, minWidth=160}, {key=parentId, maxWidth=100}], "
                   + "toolbar={btnSizeBeforeMore=3, btns=[create], singleBtns=[edit]}}", pages.get("list").toString());
        assertEquals("{ctype=m-form, crud=create, entityName=Department, layout=[@m-field -n name --autofocus, parentId], "
                   + "embedded$=false, toolbar={editBtns=[cancel, save]}, labelWidth=100}", pages.get("create").toString());
        assertEquals("close", ((Map) pages.get("edit")).get("completedAction"));
    }

    @Test
    public void relationUIOfADetailView() throws Exception {
        Map<String, Object> pages = (Map<String, Object>) json("/api/employee/$relations/roles/_ui.json").get("pages");
        Map<String, Object> list = (Map<String, Object>) pages.get("list");
        // The list page carries the relation name and the source and target entity names, both
        // Employee here.
        assertEquals("{name=roles, entityName=Employee, sourceEntityName=Employee}", list.get("relation").toString());
        assertEquals(true, list.get("useRelativePath"));
        // Page names are sorted so the check does not depend on map order.
        assertEquals("[create, edit, list]", new java.util.TreeSet<>(pages.keySet()).toString());
    }

    @Test
    public void callerWithoutTheScopesGetsNoScopedPartsAndNoDelete() throws Exception {
        newSession();
        Map<String, Object> ui = json("/api/employee/_ui.json");
        // Without employee scopes only the detail and baseInfo pages remain, and export is the
        // only operation.
        assertEquals("[detail, baseInfo]", ((Map) ui.get("pages")).keySet().toString());
        assertEquals("[export]", ((Map) ui.get("operations")).keySet().toString());
        Map<String, Object> detail = (Map<String, Object>) ((Map) ui.get("pages")).get("detail");
        // Menu ids run m_1, m_2 in the order of the detail page's menus; one points at a page, the
        // other at a relation.
        assertEquals("[{id=m_1, title=基本信息, url=baseInfo, page=baseInfo, generated=false}, "
                   + "{id=m_2, title=角色管理, url=roles, relation=roles, generated=false}]", detail.get("menus").toString());

        // Department's employees relation gives this caller empty operations and pages, while Role
        // has no UI endpoint at all and answers 404.
        assertEquals("{operations={}, pages={}}", json("/api/department/$relations/employees/_ui.json").toString());
        assertEquals(404, get("/api/role/_ui.json").status);
    }

    @Test
    public void relationAndFieldDefaults() throws Exception {
        MetaEntity employee = host().getApi().getEntity("Employee");
        MetaRelation department = employee.getRelation("department");
        // Defaults set at start on the host's model: relations become expandable or queryable, and
        // foreign keys and some fields become filterable. bio is left unset, and Department's
        // parent relation is set to not expandable.
        assertEquals(true, department.getExpandable());
        assertEquals(true, employee.getField("departmentId").getFilterable());
        assertEquals(true, employee.getRelation("roles").getQueryable());
        assertEquals(true, employee.getRelation("roles").getExpandable());
        assertEquals(true, employee.getField("email").getFilterable());
        assertEquals(true, employee.getField("name").getFilterable());
        assertNull(employee.getField("bio").getFilterable());

        MetaEntity dep = host().getApi().getEntity("Department");
        assertEquals(false, dep.getRelation("parent").getExpandable());
        assertEquals(true, dep.getField("parentId").getFilterable());
        assertEquals(true, dep.getRelation("employees").getQueryable());
    }

    @Test
    public void generatedUIsSwitchOnTheirOperationsAndFlagTheApiModel() throws Exception {
        GensParser.Gens dep = host().getApi().getEntity("Department").getGens();
        // Department's generated UI switches on query, find, create, update and calc but not
        // delete; among these two entities only Employee declares delete.
        assertTrue(dep.isQueryDeclared() && dep.isFindDeclared() && dep.isCreateDeclared() && dep.isUpdateDeclared() && dep.isCalcDeclared());
        assertTrue(!dep.isDeletedDeclared());
        assertTrue(host().getApi().getEntity("Employee").getGens().isDeletedDeclared());

        // Only entities with a UI get the entity-ui attribute on their API model; Role and Tag
        // have none.
        assertEquals(true, host().getModels().get("Employee").getExtension().getAttribute("entity-ui"));
        assertNull(host().getModels().get("Role").getExtension().getAttribute("entity-ui"));
        assertNull(host().getModels().get("Tag").getExtension().getAttribute("entity-ui"));
    }
}
