/*
 * Tests QuickBaseUtil over HTTP against two QuickBaseStandIn servers on local ports. The servers
 * start once before all tests and stop after them, so their tables persist through the whole
 * class. Because of that, each test writes to a table name that no other test uses, which keeps
 * record ids starting at 1 and lets the tests assert on them. Each test builds its QuickBaseUtil
 * from Properties aimed at the port a server bound. It then checks configuration, login, queries,
 * adds, edits, failure reporting and the custom resolvers.
 */
package com.lorlalin.quickbase.util;

import static com.lorlalin.quickbase.example.QuickBaseExample.HOURS;
import static com.lorlalin.quickbase.example.QuickBaseExample.NAME;
import static com.lorlalin.quickbase.example.QuickBaseExample.NOTES;
import static com.lorlalin.quickbase.record.CustomQuickBaseFieldResolvers.CUSTOM_INT_RESOLVER;
import static com.lorlalin.quickbase.record.CustomQuickBaseFieldResolvers.DATE_RESOLVER;
import static com.lorlalin.quickbase.record.CustomQuickBaseFieldResolvers.MULTILINE_STRING_RESOLVER;
import static com.intuit.quickbase.api.QuickBaseStandardFieldResolvers.INTEGER_RESOLVER;
import static com.intuit.quickbase.api.QuickBaseStandardFieldResolvers.STRING_RESOLVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorlalin.quickbase.example.QuickBaseExample.Task;
import com.lorlalin.quickbase.example.QuickBaseExample.TaskBuilder;
import com.lorlalin.quickbase.example.QuickBaseExample.TaskHandler;
import com.lorlalin.quickbase.exceptions.QuickBaseAppException;
import com.lorlalin.quickbase.record.DataField;
import com.intuit.quickbase.api.QuickBaseException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.QuickBaseStandIn;

/**
 * Runs the jobs of QuickBaseUtil against two stand-ins: one whose application needs no app token,
 * and one that requires TOKEN. Each test uses a table of its own.
 */
public class QuickBaseUtilTest {

    /**
     * secured refuses any call after login that lacks this token; addTask always sends it.
     */
    private static final String TOKEN = "token";

    private static QuickBaseStandIn open;

    private static QuickBaseStandIn secured;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Port 0 lets each server take a free port, which properties reads back through getPort;
        // both servers accept only user demo with password secret.
        open = new QuickBaseStandIn(0, "demo", "secret", null);
        secured = new QuickBaseStandIn(0, "demo", "secret", TOKEN);
        open.start();
        secured.start();
    }

    @AfterClass
    public static void stopStandIns() {
        open.stop();
        secured.stop();
    }

    private static Properties properties(QuickBaseStandIn standIn, String password) {
        Properties properties = new Properties();
        properties.setProperty("qb.username", "demo");
        properties.setProperty("qb.password", password);
        properties.setProperty("qb.url", "http://127.0.0.1:" + standIn.getPort() + "/");
        return properties;
    }

    private static QuickBaseUtil connect(QuickBaseStandIn standIn) throws QuickBaseAppException {
        return new QuickBaseUtil(properties(standIn, "secret"));
    }

    private static void addTask(QuickBaseUtil quickBase, String dbId, String name, Integer hours)
            throws QuickBaseAppException {
        TaskBuilder builder = new TaskBuilder();
        builder.addField(new DataField<String>(NAME, name, STRING_RESOLVER));
        builder.addField(new DataField<Integer>(HOURS, hours, INTEGER_RESOLVER));
        quickBase.addRecord(dbId, builder.getFieldDetails(), TOKEN);
    }

    @Test
    public void configuresFromClasspathOrProperties() throws Exception {
        // The no-argument constructor must succeed without these properties, and the Properties
        // form must yield a connection.
        new QuickBaseUtil();
        assertNotNull(connect(open).getConnection());

        Properties properties = properties(open, "secret");
        properties.remove("qb.username");
        // A missing qb.username must be refused when constructing, before any call is made.
        assertThrows(QuickBaseAppException.class, () -> new QuickBaseUtil(properties));
        properties.setProperty("qb.username", "demo");
        properties.setProperty("qb.password", " ");
        // A password of a single space is refused too, so a blank value counts as missing.
        assertThrows(QuickBaseAppException.class, () -> new QuickBaseUtil(properties));
    }

    @Test
    public void refusesWrongPassword() throws Exception {
        // Construction with a wrong password must not throw; the refusal has to surface on the
        // first call instead, as a QuickBaseAppException.
        QuickBaseUtil quickBase = new QuickBaseUtil(properties(open, "wrong"));
        assertThrows(QuickBaseAppException.class, () -> quickBase.getRecords("query", null,
                new TaskHandler()));
    }

    @Test
    public void queriesRecords() throws Exception {
        QuickBaseUtil quickBase = connect(open);
        // In the fresh query table these become record ids 1, 2 and 3, each with one hour.
        for (String name : new String[] { "a", "b", "c" }) {
            quickBase.addRecord("query", new TaskBuilder(new Task(null, name, null, 1, null, false))
                    .getFieldValues());
        }
        // Matches a and c in the order they were added, so the second match is c, with record id
        // 3.
        List<Task> tasks = quickBase.getRecords("query", "{6.EX.'a'} OR {6.EX.'c'}",
                new TaskHandler());
        assertEquals(2, tasks.size());
        assertEquals("c", tasks.get(1).name);
        assertEquals(Integer.valueOf(3), tasks.get(1).getRecordId());
        assertEquals("b", quickBase.getFirstRecord("query", "{6.EX.'b'}", new TaskHandler()).name);
        // A query with no match gives null, not an exception.
        assertNull(quickBase.getFirstRecord("query", "{6.EX.'d'}", new TaskHandler()));

        // A row the handler fails on fails the query, though done() runs after it.
        TaskHandler failing = new TaskHandler() {

            @Override
            public void handleRecordResult(Map<Integer, String> record) {
                handleException(new QuickBaseException("Unreadable row"));
            }
        };
        // Both forms of getRecords must report the handler's exception; the second goes through
        // the app-token overload with every option null.
        assertThrows(QuickBaseAppException.class, () -> quickBase.getRecords("query", null,
                failing));
        assertThrows(QuickBaseAppException.class, () -> quickBase.getRecords("query", null, null,
                null, null, failing));
    }

    @Test
    public void queriesWithAppTokenSortListAndOptions() throws Exception {
        QuickBaseUtil quickBase = connect(secured);
        // Records 1 to 3 get hours 5, 2 and 10.
        addTask(quickBase, "sorted", "five", 5);
        addTask(quickBase, "sorted", "two", 2);
        addTask(quickBase, "sorted", "ten", 10);

        // XEX drops "two". slist 8 sorts by hours and sortorder-D reverses that order, giving ten
        // (10) then five (5); num-2 keeps both. The order is numeric, so 10 comes first, whereas
        // by text "5" would.
        List<Task> tasks = quickBase.getRecords("sorted", TOKEN, "{6.XEX.'two'}", "8",
                "sortorder-D.num-2", new TaskHandler());
        assertEquals(2, tasks.size());
        assertEquals("ten", tasks.get(0).name);
        assertEquals("five", tasks.get(1).name);
        // With no query and ascending hours, "two", with 2 hours, comes first.
        assertEquals("two", quickBase.getFirstRecord("sorted", TOKEN, null, "8", null,
                new TaskHandler()).name);
        // A wrong token must make the query fail.
        assertThrows(QuickBaseAppException.class, () -> quickBase.getRecords("sorted", "wrong",
                null, null, null, new TaskHandler()));
    }

    @Test
    public void addsAndUpdatesFromFieldValuePairs() throws Exception {
        QuickBaseUtil quickBase = connect(open);
        Date due = new Date(86400000L);
        // The name holds & and <, which tests escaping on the way out and back; the notes carry a
        // <BR/> that MULTILINE_STRING_RESOLVER drops when reading.
        quickBase.addRecord("pairs", new TaskBuilder(new Task(null, "a & <b>", "x<BR/>y", 5, due,
                false)).getFieldValues());
        // Only hours and done are set, so the checks below also show that name, notes and due
        // survive the edit.
        quickBase.updateRecord("pairs", 1, new TaskBuilder(new Task(null, null, null, 8, null,
                true)).getFieldValues());

        Task task = quickBase.getFirstRecord("pairs", "{6.EX.'a & <b>'}", new TaskHandler());
        assertEquals("a & <b>", task.name);
        assertEquals("xy", task.notes);
        assertEquals(Integer.valueOf(8), task.hours);
        assertEquals(due, task.due);
        assertTrue(task.done);
        // Only record 1 exists in pairs, so editing record 2 must fail.
        assertThrows(QuickBaseAppException.class, () -> quickBase.updateRecord("pairs", 2,
                new TaskBuilder(task).getFieldValues()));
    }

    @Test
    public void addsAndUpdatesFromDataFieldsWithAppToken() throws Exception {
        QuickBaseUtil quickBase = connect(secured);
        addTask(quickBase, "fields", "x & y", 4);
        TaskBuilder edit = new TaskBuilder();
        edit.addField(new DataField<String>(NOTES, "<i>", STRING_RESOLVER));
        // A null value produces the empty element, which clears hours.
        edit.addField(new DataField<Integer>(HOURS, null, INTEGER_RESOLVER));
        quickBase.updateRecord("fields", 1, edit.getFieldDetails(), TOKEN);

        Task task = quickBase.getFirstRecord("fields", TOKEN, null, null, null, new TaskHandler());
        assertEquals("x & y", task.name);
        // The markup survives as text because DataField escapes it and the XML parsers on each
        // side turn it back.
        assertEquals("<i>", task.notes);
        // The cleared hours come back as blank text, which CUSTOM_INT_RESOLVER in TaskHandler
        // turns into 0.
        assertEquals(Integer.valueOf(0), task.hours);
        // Record 2 does not exist, so the edit must fail even with a valid token.
        assertThrows(QuickBaseAppException.class, () -> quickBase.updateRecord("fields", 2,
                edit.getFieldDetails(), TOKEN));
    }

    @Test
    public void convertsCustomFields() {
        // DATE_RESOLVER treats text as epoch milliseconds in both directions; text that is not a
        // number gives null rather than an exception.
        assertEquals(new Date(86400000L), DATE_RESOLVER.resolve("86400000"));
        assertEquals("86400000", DATE_RESOLVER.toString(new Date(86400000L)));
        assertNull(DATE_RESOLVER.resolve("tomorrow"));
        assertEquals("ab", MULTILINE_STRING_RESOLVER.resolve("a<BR/>b"));
        // Blank text reads as 0.
        assertEquals(Integer.valueOf(0), CUSTOM_INT_RESOLVER.resolve(" "));
        assertEquals(Integer.valueOf(7), CUSTOM_INT_RESOLVER.resolve("7"));
    }
}
