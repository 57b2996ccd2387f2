/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

import com.intuit.quickbase.api.query.CList;
import com.intuit.quickbase.api.query.QueryExecutionMode;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One table: queries it and adds or edits its records.
 */
public class QuickBaseDatabase {

    private final QuickBaseConnection connection;

    private final String dbId;

    public QuickBaseDatabase(QuickBaseConnection connection, String dbId) {
        this.connection = connection;
        this.dbId = dbId;
    }

    public Document doManageRecord(QuickBaseAPICall call, String... elements)
            throws QuickBaseException {
        return connection.executeXml(dbId, call, elements);
    }

    public void doQuery(QuickBaseResultHandler handler, String query, CList clist,
            QueryExecutionMode mode) throws QuickBaseException {
        doQuery(handler, null, query, null, null, clist, mode);
    }

    /**
     * Runs API_DoQuery and hands each row to the handler, then calls done(), before it returns.
     * Null arguments are left out of the request.
     */
    public void doQuery(QuickBaseResultHandler handler, String apptoken, String query,
            String slist, String options, CList clist, QueryExecutionMode mode)
            throws QuickBaseException {
        try {
            Document reply = connection.executeXml(dbId, QuickBaseAPICall.API_DoQuery,
                    QuickBaseConnection.element("apptoken", apptoken),
                    QuickBaseConnection.element("query", query),
                    QuickBaseConnection.element("clist", clist),
                    QuickBaseConnection.element("slist", slist),
                    QuickBaseConnection.element("options", options));
            NodeList records = reply.getElementsByTagName("record");
            for (int i = 0; i < records.getLength(); i++) {
                Map<Integer, String> record = new HashMap<Integer, String>();
                NodeList fields = ((Element) records.item(i)).getElementsByTagName("f");
                for (int j = 0; j < fields.getLength(); j++) {
                    Element field = (Element) fields.item(j);
                    record.put(Integer.valueOf(field.getAttribute("id")), field.getTextContent());
                }
                handler.handleRecordResult(record);
            }
            handler.done();
        } catch (QuickBaseException e) {
            handler.handleException(e);
            throw e;
        }
    }
}
