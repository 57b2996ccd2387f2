/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

import java.net.PasswordAuthentication;

/**
 * Gives the username and password that {@link QuickBase#getConnection()} logs in with.
 */
public interface QuickBaseAuthenticator {

    public PasswordAuthentication login();
}
