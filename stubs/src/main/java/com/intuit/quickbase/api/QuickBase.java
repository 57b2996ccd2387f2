/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

import java.net.PasswordAuthentication;

/**
 * Holds the authenticator and the base URL for every connection, and logs in.
 */
public class QuickBase {

    private static QuickBaseAuthenticator authenticator;

    private static String baseURL;

    public static void setAuthenticator(QuickBaseAuthenticator authenticator) {
        QuickBase.authenticator = authenticator;
    }

    public static void setBaseURL(String baseURL) {
        QuickBase.baseURL = baseURL;
    }

    /**
     * Sends API_Authenticate to <baseURL>db/main and keeps the ticket of the reply.
     */
    public static QuickBaseConnection getConnection() throws QuickBaseException {
        PasswordAuthentication login = authenticator.login();
        String body = QuickBaseConnection.element("username", login.getUserName())
                + QuickBaseConnection.element("password", new String(login.getPassword()));
        String ticket = QuickBaseConnection.post(baseURL, "main", QuickBaseAPICall.API_Authenticate,
                body).getElementsByTagName("ticket").item(0).getTextContent();
        return new QuickBaseConnection(baseURL, ticket);
    }
}
