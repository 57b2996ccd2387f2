/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

import java.util.Map;

/**
 * Receives the rows of a query, then done(), or the exception that ended it.
 */
public interface QuickBaseResultHandler {

    /**
     * One row: field id to the field's text.
     */
    public void handleRecordResult(Map<Integer, String> record);

    public void handleException(QuickBaseException exception);

    public void done();
}
