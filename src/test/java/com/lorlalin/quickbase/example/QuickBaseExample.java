/*
 * Runs QuickBaseUtil against a live table, using the task types that the tests also use. Task
 * holds one row, and TaskBuilder turns a Task or loose DataFields into the data that add and
 * update calls take. TaskHandler turns each queried row map back into a Task. main adds and edits
 * records through field id/value pairs, then through DataFields with the app token, and last
 * prints four queries. Each edit first looks up its record by name, so the add it depends on must
 * run before it.
 */
package com.lorlalin.quickbase.example;

import static com.lorlalin.quickbase.record.CustomQuickBaseFieldResolvers.CUSTOM_INT_RESOLVER;
import static com.lorlalin.quickbase.record.CustomQuickBaseFieldResolvers.DATE_RESOLVER;
import static com.lorlalin.quickbase.record.CustomQuickBaseFieldResolvers.MULTILINE_STRING_RESOLVER;
import static com.intuit.quickbase.api.QuickBaseStandardFieldResolvers.BOOLEAN_RESOLVER;
import static com.intuit.quickbase.api.QuickBaseStandardFieldResolvers.INTEGER_RESOLVER;
import static com.intuit.quickbase.api.QuickBaseStandardFieldResolvers.STRING_RESOLVER;

import com.lorlalin.quickbase.exceptions.QuickBaseAppException;
import com.lorlalin.quickbase.record.AbstractFIdRecordBuilder;
import com.lorlalin.quickbase.record.AbstractRecord;
import com.lorlalin.quickbase.record.AbstractResultHandler;
import com.lorlalin.quickbase.record.DataField;
import com.lorlalin.quickbase.util.QuickBaseUtil;

import java.util.Date;
import java.util.Map;

/**
 * Runs each job of the library against one table: adds and edits tasks in both forms, then
 * queries them. Arguments: the table id and the app token.
 */
public class QuickBaseExample {

    /**
     * Field ids of the tasks table. Id 3 is the record id, which TaskHandler reads into each Task
     * and which the edits in main use to pick their row.
     */
    public static final int RECORD_ID = 3;
    public static final int NAME = 6;
    public static final int NOTES = 7;
    public static final int HOURS = 8;
    public static final int DUE = 9;
    /**
     * BOOLEAN_RESOLVER writes a checkbox as "1" or "0", and the {10.EX.'1'} query in main relies
     * on that.
     */
    public static final int DONE = 10;

    /**
     * A row of the tasks table.
     */
    public static class Task extends AbstractRecord {

        public final String name;
        public final String notes;
        public final Integer hours;
        public final Date due;
        public final Boolean done;

        /**
         * recordId stays null for a task that is only being written, since the table assigns ids.
         */
        public Task(Integer recordId, String name, String notes, Integer hours, Date due,
                Boolean done) {
            super(recordId);
            this.name = name;
            this.notes = notes;
            this.hours = hours;
            this.due = due;
            this.done = done;
        }

        @Override
        public String toString() {
            // due is shown as an Instant, so it prints in UTC whatever the local zone is; null is
            // checked first because toInstant cannot be called on it.
            return "Task " + recordId + ": name=" + name + ", notes=" + notes + ", hours=" + hours
                    + ", due=" + (due == null ? null : due.toInstant()) + ", done=" + done;
        }
    }

    /**
     * Writes a task's fields with the typed addField overloads.
     */
    public static class TaskBuilder extends AbstractFIdRecordBuilder {

        public TaskBuilder() {
        }

        /**
         * The Date alone names its resolver, DATE_RESOLVER, which the test shows writes epoch
         * milliseconds as text; the other fields go through the addField overload for their type.
         */
        public TaskBuilder(Task task) {
            addField(NAME, task.name);
            addField(NOTES, task.notes);
            addField(HOURS, task.hours);
            addField(DUE, task.due, DATE_RESOLVER);
            addField(DONE, task.done);
        }
    }

    /**
     * Reads tasks from the rows of a query.
     */
    public static class TaskHandler extends AbstractResultHandler<Task> {

        @Override
        public int[] getColIDs() {
            return new int[] { RECORD_ID, NAME, NOTES, HOURS, DUE, DONE };
        }

        @Override
        public void handleRecordResult(Map<Integer, String> record) {
            // Each column is read with the resolver for its type. Notes go through
            // MULTILINE_STRING_RESOLVER, which turns "x<BR/>y" into "xy". Hours go through
            // CUSTOM_INT_RESOLVER, which reads blank text as 0, so a cleared hours field comes
            // back as 0 rather than null.
            Task task = new Task(INTEGER_RESOLVER.resolve(record.get(RECORD_ID)),
                    STRING_RESOLVER.resolve(record.get(NAME)),
                    MULTILINE_STRING_RESOLVER.resolve(record.get(NOTES)),
                    CUSTOM_INT_RESOLVER.resolve(record.get(HOURS)),
                    DATE_RESOLVER.resolve(record.get(DUE)),
                    BOOLEAN_RESOLVER.resolve(record.get(DONE)));
            synchronized (lock) {
                records.add(task);
            }
        }
    }

    public static void main(String[] args) throws QuickBaseAppException {
        // Both arguments are required; with fewer than two, args[1] throws
        // ArrayIndexOutOfBoundsException before any call is made.
        String dbId = args[0];
        String apptoken = args[1];
        QuickBaseUtil quickBase = new QuickBaseUtil();

        // Field id/value pairs: add two tasks, then edit the first; null fields are not sent.
        quickBase.addRecord(dbId, new TaskBuilder(new Task(null, "Write report",
                "Draft<BR/>Review", 5, new Date(86400000L), false)).getFieldValues());
        quickBase.addRecord(dbId, new TaskBuilder(new Task(null, "Plan sprint & review", null, 3,
                null, true)).getFieldValues());
        // Field 6 is NAME, so this finds the task by its exact name; its record id is what the
        // next edit targets.
        Task report = quickBase.getFirstRecord(dbId, "{6.EX.'Write report'}", new TaskHandler());
        // Only hours and done are set, so name, notes and due keep the values from the add.
        quickBase.updateRecord(dbId, report.getRecordId(), new TaskBuilder(new Task(null, null,
                null, 8, null, true)).getFieldValues());

        // DataFields with the app token: add a task, then edit it and clear its hours.
        TaskBuilder fix = new TaskBuilder();
        fix.addField(new DataField<String>(NAME, "Fix build", STRING_RESOLVER));
        fix.addField(new DataField<Integer>(HOURS, 2, CUSTOM_INT_RESOLVER));
        quickBase.addRecord(dbId, fix.getFieldDetails(), apptoken);
        // The two nulls are the sort list and the options, so only the query and the token shape
        // this call.
        Task fixed = quickBase.getFirstRecord(dbId, apptoken, "{6.EX.'Fix build'}", null, null,
                new TaskHandler());
        TaskBuilder edit = new TaskBuilder();
        edit.addField(new DataField<String>(NOTES, "Done<BR/>today", MULTILINE_STRING_RESOLVER));
        // A null value sends an empty element, so hours is cleared; TaskHandler then reads it back
        // as 0.
        edit.addField(new DataField<Integer>(HOURS, null, CUSTOM_INT_RESOLVER));
        quickBase.updateRecord(dbId, fixed.getRecordId(), edit.getFieldDetails(), apptoken);

        System.out.println("getRecords, all tasks:");
        for (Task task : quickBase.getRecords(dbId, null, new TaskHandler())) {
            System.out.println("  " + task);
        }
        System.out.println("getFirstRecord, {10.EX.'1'}: "
                + quickBase.getFirstRecord(dbId, "{10.EX.'1'}", new TaskHandler()));
        System.out.println("getRecords, sorted by hours descending, num-2:");
        // Sorts by field 8, HOURS, in descending order and keeps at most two rows.
        for (Task task : quickBase.getRecords(dbId, apptoken, null, "8", "sortorder-D.num-2",
                new TaskHandler())) {
            System.out.println("  " + task);
        }
        System.out.println("getFirstRecord, name contains 'build': " + quickBase.getFirstRecord(
                dbId, apptoken, "{6.CT.'build'}", null, null, new TaskHandler()));
    }
}
