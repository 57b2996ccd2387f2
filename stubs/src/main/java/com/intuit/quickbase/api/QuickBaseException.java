/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

/**
 * A failed QuickBase call: a refused request, an error code in the reply, or no reply at all.
 */
public class QuickBaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public QuickBaseException(String message) {
        super(message);
    }

    public QuickBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
