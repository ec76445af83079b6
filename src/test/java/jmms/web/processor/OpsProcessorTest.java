/*
 * Reads /api/_ops.json, the operations the caller may use, as map toString text. Some tests change
 * the host's live UI operation maps to see the effect, and undo each change in a finally block,
 * because the same host serves every test of the class.
 */
package jmms.web.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jmms.core.model.ui.UIOperationBase;
import jmms.web.AppTestBase;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The permitted operations of the example folder.
 */
public class OpsProcessorTest extends AppTestBase {

    @BeforeClass
    public static void start() throws Exception {
        boot("example/app");
    }

    /**
     * Expected operations for a caller without scopes; empty values print as blank, and Role lists
     * its row-level operations under __row_ops__ with the roles each one needs.
     */
    static final String ANONYMOUS =
            "{ping=, help=, entities={Department={create=, update=, edit=, find=, query=, list=}, Employee={card=}, "
          + "Role={create=, update=, edit=, delete=, find=, query=, list=, "
          + "__row_ops__={update=[role:owner], edit=[role:owner], query=[role:member], list=[role:member]}}, Tag={}}}";

    @Test
    public void permittedOperationsOfAnonymousAndSignedInCallers() throws Exception {
        newSession();
        assertEquals(ANONYMOUS, json("/api/_ops.json").toString());
        login("admin", "admin");
        // Signing in locally as admin adds no operations, so the map equals the anonymous one.
        assertEquals(ANONYMOUS, json("/api/_ops.json").toString());
    }

    @Test
    public void uiOperationsAddOrRemoveEntityOperations() throws Exception {
        Map<String, UIOperationBase> ops = host().getApi().getEntity("Employee").getUi().getOperations();
        UIOperationBase scoped = new UIOperationBase();
        scoped.setScopes(new String[]{"x"});
        ops.put("print", new UIOperationBase());
        ops.put("create", new UIOperationBase());
        ops.put("card", scoped);
        try {
            newSession();
            // After the change an anonymous caller sees only print for Employee: card now needs
            // scope x and is gone, and create does not appear.
            assertEquals("{print=}", ((Map) ((Map) json("/api/_ops.json").get("entities")).get("Employee")).toString());
        } finally {
            // Keeps only export, leaving the map as the other tests expect.
            ops.keySet().retainAll(java.util.Collections.singleton("export"));
        }
    }

    @Test
    public void webOperationMayNotReuseAnApiOperationId() throws Exception {
        Map<String, UIOperationBase> ops = host().getApi().getWeb().getOperations();
        // ping is already an API operation id, so a web operation of the same name clashes with
        // it.
        ops.put("ping", new UIOperationBase());
        try {
            Reply reply = get("/api/_ops.json");
            assertEquals(500, reply.status);
            // The error page escapes quotes as &apos;, so the message is matched in its escaped
            // form.
            assertTrue(reply.body, reply.body.contains("The ui operation &apos;ping&apos; already exists at api operation &apos;ping /ping&apos;"));
        } finally {
            ops.remove("ping");
        }
    }
}
