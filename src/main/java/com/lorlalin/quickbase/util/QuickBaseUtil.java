/*
 * Sets up the QuickBase client with credentials and a base URL, then runs queries and record adds
 * or edits against a table named by dbId. Both constructors go through init, which sets a static
 * authenticator and base URL, so every instance shares these settings and the most recently built
 * one wins. Queries hand an AbstractResultHandler to QuickBaseDatabase.doQuery, wait until isDone,
 * then rethrow any exception the handler recorded or return its records. Writes build XML element
 * strings, either from NameValuePair lists with escaped values or from DataField.toString(), and
 * send them through executeXml or doManageRecord.
 */
package com.lorlalin.quickbase.util;

import com.lorlalin.quickbase.exceptions.QuickBaseAppException;
import com.lorlalin.quickbase.record.AbstractResultHandler;
import com.lorlalin.quickbase.record.DataField;
import com.lorlalin.quickbase.record.Record;
import com.intuit.quickbase.api.QuickBase;
import com.intuit.quickbase.api.QuickBaseAPICall;
import com.intuit.quickbase.api.QuickBaseAuthenticator;
import com.intuit.quickbase.api.QuickBaseConnection;
import com.intuit.quickbase.api.QuickBaseDatabase;
import com.intuit.quickbase.api.QuickBaseException;
import com.intuit.quickbase.api.query.CList;
import com.intuit.quickbase.api.query.QueryExecutionMode;

import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class QuickBaseUtil {

    private static final Logger LOGGER = Logger.getLogger(QuickBaseUtil.class);

    private static final String USERNAME_KEY = "qb.username";
    private static final String PASSWORD_KEY = "qb.password";
    private static final String BASE_URL_KEY = "qb.url";

    private static final String PROPS_FILE_NAME = "quickbase.properties";

    public QuickBaseUtil() throws QuickBaseAppException {
        Properties properties = new Properties();
        // The file is looked up at the classpath root through this class's loader. If it is
        // absent, the stream is null and load fails; catching Exception wraps that failure in
        // QuickBaseAppException as well.
        try (InputStream in = this.getClass().getClassLoader()
                .getResourceAsStream(PROPS_FILE_NAME)) {
            properties.load(in);
        } catch (Exception e) {
            String errorMsg = "Error while loading props from " + PROPS_FILE_NAME;
            throw new QuickBaseAppException(errorMsg, e);
        }
        init(properties);
    }

    /**
     * Lets callers pass qb.username, qb.password and optionally qb.url directly instead of reading
     * the classpath file.
     */
    public QuickBaseUtil(Properties properties) throws QuickBaseAppException {
        init(properties);
    }

    private void init(Properties properties) throws QuickBaseAppException {
        String username = properties.getProperty(USERNAME_KEY);
        String password = properties.getProperty(PASSWORD_KEY);
        String baseUrl = properties.getProperty(BASE_URL_KEY);
        // Username and password must both be non-blank, so a password of "   " is rejected. This
        // check runs before any static setting changes, so a failed init leaves the earlier
        // authenticator and URL in place.
        if (username == null || username.trim().isEmpty() || password == null
                || password.trim().isEmpty()) {
            throw new QuickBaseAppException("Did not receive a value ");
        }

        // A missing or blank qb.url falls back to the public QuickBase address.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            baseUrl = "https://www.quickbase.com/";
        }
        // The anonymous authenticator captures username and password and returns a fresh
        // PasswordAuthentication on each login() call.
        QuickBase.setAuthenticator(new QuickBaseAuthenticator() {

            public PasswordAuthentication login() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
        QuickBase.setBaseURL(baseUrl);
    }

    /**
     * Wraps the library's QuickBaseException so callers only deal with QuickBaseAppException. The
     * write methods ask for a new connection on each call.
     */
    public QuickBaseConnection getConnection() throws QuickBaseAppException {
        try {
            return QuickBase.getConnection();
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while getting connection", e);
        }
    }

    /**
     * Generic method to fetch records from a QuickBase table
     * 
     * @param <T>
     * @param dbId
     * @param query
     * @param resultHandler
     * @return
     * @throws QuickBaseAppException
     */
    public <T extends Record> List<T> getRecords(String dbId, String query,
            AbstractResultHandler<T> resultHandler) throws QuickBaseAppException {
        // doQuery fills resultHandler through its callbacks. Records accumulate in the handler's
        // list and the done flag is never reset, so a handler used before would return old rows or
        // end the wait at once; pass a new one per query.
        QuickBaseDatabase qbDb = new QuickBaseDatabase(getConnection(), dbId);
        try {
            qbDb.doQuery(resultHandler, query, new CList(resultHandler.getColIDs()),
                    QueryExecutionMode.synchronous);
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while running a query to retrieve "
                    + "SelfAppraisal records", e);
        }

        // Returns only after the handler's done() has set the flag under its lock; the loop does
        // not sleep between checks.
        while (!resultHandler.isDone()) {
            // Wait for resultHandler to complete processing query result.
        }
        // An exception the handler recorded fails the query, even though done() has run.
        if (resultHandler.getException() != null) {
            throw new QuickBaseAppException("Error while running a query to retrieve "
                    + "SelfAppraisal records", resultHandler.getException());
        }

        // Returns the handler's own list, not a copy.
        return resultHandler.getRecords();
    }

    /**
     * Generic method to fetch the first record matching the query.
     * 
     * @param <T>
     * @param dbId
     * @param query
     * @param resultHandler
     * @return
     * @throws QuickBaseAppException
     */
    public <T extends Record> T getFirstRecord(String dbId, String query,
            AbstractResultHandler<T> resultHandler) throws QuickBaseAppException {

        T record = null;
        List<T> records = getRecords(dbId, query, resultHandler);
        // A query with no matches gives null; otherwise the first record in the order the handler
        // stored them.
        if (!records.isEmpty()) {
            record = records.get(0);
        }
        return record;
    }

    /**
     * Create a new record in quickbase database
     * 
     * @param dbId
     * @param fieldValues
     * @throws QuickBaseAppException
     */
    public void addRecord(String dbId, List<NameValuePair> fieldValues) throws QuickBaseAppException {
        // Each pair becomes a field element. For example, ("6", "a&b") gives <field
        // fid="6">a&amp;b</field>.
        String[] elements = new String[fieldValues.size()];

        // Each name goes into the fid attribute as is, while each value passes through escapeXml.
        // The elements keep the list's order.
        for (int i = 0; i < fieldValues.size(); i++) {
            NameValuePair fieldValue = fieldValues.get(i);
            StringBuffer b = new StringBuffer();
            b.append("<field fid=\"");
            b.append(fieldValue.getName());
            b.append("\">");
            b.append(StringEscapeUtils.escapeXml(fieldValue.getValue()));
            b.append("</field>");
            elements[i] = b.toString();
        }

        try {
            // API_AddRecord is sent through the connection's executeXml with dbId. This overload
            // adds no apptoken element.
            getConnection().executeXml(dbId, QuickBaseAPICall.API_AddRecord, elements);
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while adding record", e);
        }
    }

    /**
     * Update record with record id recordId
     * 
     * @param dbId
     * @param recordId
     * @param fieldValues
     * @throws QuickBaseAppException
     */
    public void updateRecord(String dbId, int recordId, List<NameValuePair> fieldValues)
            throws QuickBaseAppException {
        // The rid element comes first, then one field element per pair in list order. For example,
        // recordId 42 with ("7", "x") gives "<rid>42</rid>" followed by "<field
        // fid="7">x</field>".
        List<String> elements = new ArrayList<String>();
        elements.add(new StringBuffer(20).append("<rid>").append(recordId).append("</rid>")
                .toString());

        for (NameValuePair fieldValue : fieldValues) {
            StringBuffer b = new StringBuffer();
            b.append("<field fid=\"");
            b.append(fieldValue.getName());
            b.append("\">");
            b.append(StringEscapeUtils.escapeXml(fieldValue.getValue()));
            b.append("</field>");
            elements.add(b.toString());
        }
        try {
            // API_EditRecord changes the row named by the leading rid element. Fields not listed
            // are not sent.
            getConnection().executeXml(dbId, QuickBaseAPICall.API_EditRecord,
                    elements.toArray(new String[0]));
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while updating record", e);
        }
    }

    /**
     * Generic method to fetch records from {QuickBase Table}
     * 
     * @param <T>
     * @param dbId
     * @param apptoken
     * @param query
     * @param slist
     * @param options
     * @param resultHandler
     * @return
     * @throws QuickBaseAppException
     */
    public <T extends Record> List<T> getRecords(String dbId, String apptoken, String query,
            String slist, String options, AbstractResultHandler<T> resultHandler)
            throws QuickBaseAppException {
        QuickBaseDatabase qbDb = new QuickBaseDatabase(getConnection(), dbId);
        try {
            // Follows the same flow as the shorter getRecords, but passes apptoken, slist and
            // options to doQuery as given.
            qbDb.doQuery(resultHandler, apptoken, query, slist, options, new CList(
                    resultHandler.getColIDs()), QueryExecutionMode.synchronous);
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while running a query to retrieve "
                    + "SelfAppraisal records", e);
        }

        // Waits the same way as the shorter overload until the handler reports done.
        while (!resultHandler.isDone()) {
            // Wait for resultHandler to complete processing query result.
        }
        if (resultHandler.getException() != null) {
            throw new QuickBaseAppException("Error while running a query to retrieve "
                    + "SelfAppraisal records", resultHandler.getException());
        }

        return resultHandler.getRecords();
    }

    /**
     * Generic method to fetch the first record from a QuickBase table matching
     * the query.
     * 
     * @param <T>
     * @param dbId
     * @param apptoken
     * @param query
     * @param slist
     * @param options
     * @param resultHandler
     * @return
     * @throws QuickBaseAppException
     */
    public <T extends Record> T getFirstRecord(String dbId, String apptoken, String query,
            String slist, String options, AbstractResultHandler<T> resultHandler)
            throws QuickBaseAppException {

        T record = null;
        List<T> records = getRecords(dbId, apptoken, query, slist, options, resultHandler);
        // Gives null when nothing matches, like the shorter getFirstRecord.
        if (!records.isEmpty()) {
            record = records.get(0);
        }
        return record;
    }

    /**
     * Create a new record in quickbase database
     * 
     * @param fieldDetails
     * @throws QuickBaseAppException
     */
    public void addRecord(String dbId, List<DataField<Object>> fieldDetails, String apptoken)
            throws QuickBaseAppException {

        // With recordId null, getXml emits only the optional apptoken and the field elements,
        // which is what API_AddRecord expects here.
        List<String> elements = getXml(fieldDetails, null, apptoken);
        try {

            // This overload sends through QuickBaseDatabase.doManageRecord, with dbId bound to the
            // database object, instead of calling executeXml on the connection directly.
            QuickBaseDatabase qbDb = new QuickBaseDatabase(getConnection(), dbId);
            qbDb.doManageRecord(QuickBaseAPICall.API_AddRecord, elements.toArray(new String[0]));
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while adding record", e);
        }
    }

    /**
     * Update record with record id recordId
     * 
     * @param recordId
     * @param fieldDetails
     * @throws QuickBaseAppException
     */
    public void updateRecord(String dbId, Integer recordId, List<DataField<Object>> fieldDetails,
            String apptoken) throws QuickBaseAppException {

        // Passing recordId puts a rid element after any apptoken, naming the row to edit.
        List<String> elements = getXml(fieldDetails, recordId, apptoken);
        try {
            QuickBaseDatabase qbDb = new QuickBaseDatabase(getConnection(), dbId);
            qbDb.doManageRecord(QuickBaseAPICall.API_EditRecord, elements.toArray(new String[0]));
        } catch (QuickBaseException e) {
            throw new QuickBaseAppException("Error while updating record", e);
        }
    }

    /**
     * Builds elements in a fixed order: the escaped apptoken if present, then rid if recordId is
     * present, then each DataField's toString() as is. For example, apptoken "a<b" with recordId 9
     * gives "<apptoken>a&lt;b</apptoken>", then "<rid>9</rid>", then the field strings.
     */
    private List<String> getXml(List<DataField<Object>> fieldDetails, Integer recordId,
            String apptoken) {
        List<String> elements = new ArrayList<String>();
        if (apptoken != null)
            elements.add(new StringBuffer().append("<apptoken>")
                    .append(StringEscapeUtils.escapeXml(apptoken))
                    .append("</apptoken>").toString());
        if (recordId != null) { // In Add Record this will be null
            elements.add(new StringBuffer().append("<rid>").append(recordId).append("</rid>")
                    .toString());
        }
        // No escaping happens here, so each DataField's toString() must already be valid XML
        // element text.
        for (DataField<Object> field : fieldDetails) {
            elements.add(field.toString());
        }

        return elements;
    }
}
