/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;

/**
 * A logged-in session: sends API calls with its ticket.
 */
public class QuickBaseConnection {

    private final String baseURL;

    private final String ticket;

    QuickBaseConnection(String baseURL, String ticket) {
        this.baseURL = baseURL;
        this.ticket = ticket;
    }

    /**
     * Sends the elements, after the ticket, to the table dbId and returns the reply.
     */
    public Document executeXml(String dbId, QuickBaseAPICall call, String... elements)
            throws QuickBaseException {
        StringBuilder body = new StringBuilder(element("ticket", ticket));
        for (String element : elements) {
            body.append(element);
        }
        return post(baseURL, dbId, call, body.toString());
    }

    /**
     * The element with the value's text escaped; a null value leaves the element out.
     */
    static String element(String name, Object value) {
        if (value == null) {
            return "";
        }
        return "<" + name + ">" + StringEscapeUtils.escapeXml10(value.toString()) + "</" + name
                + ">";
    }

    /**
     * POSTs the elements, inside <qdbapi>, to <baseURL>db/<dbId>; a reply whose errcode is not 0
     * throws its errtext.
     */
    static Document post(String baseURL, String dbId, QuickBaseAPICall call, String elements)
            throws QuickBaseException {
        String body = "<qdbapi>" + elements + "</qdbapi>";
        PostMethod post = new PostMethod(baseURL + "db/" + dbId);
        Document reply;
        try {
            post.setRequestHeader("QUICKBASE-ACTION", call.name());
            post.setRequestEntity(new StringRequestEntity(body, "application/xml", "UTF-8"));
            new HttpClient().executeMethod(post);
            reply = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(post.getResponseBodyAsStream());
        } catch (Exception e) {
            throw new QuickBaseException("Error while sending " + call + " to " + baseURL, e);
        } finally {
            post.releaseConnection();
        }
        if (!"0".equals(reply.getElementsByTagName("errcode").item(0).getTextContent())) {
            throw new QuickBaseException(reply.getElementsByTagName("errtext").item(0)
                    .getTextContent());
        }
        return reply;
    }
}
