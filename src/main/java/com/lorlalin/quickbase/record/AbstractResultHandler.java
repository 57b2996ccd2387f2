package com.lorlalin.quickbase.record;

import com.intuit.quickbase.api.QuickBaseException;
import com.intuit.quickbase.api.QuickBaseResultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects query rows into records. The done flag and the exception are written by the query side
 * and read by the caller, always under lock.
 */
public abstract class AbstractResultHandler<T extends Record> implements QuickBaseResultHandler {

    protected List<T> records = new ArrayList<T>();

    /**
     * This indicates that all the results have been fetched without exception.
     */
    private boolean done = false;

    /**
     * This indicates if exception occurred during the querying process.
     */
    private QuickBaseException exception;

    /**
     * Lock to synchronize access to members of this class. Since
     * handleRecordResult() and done() are called by different thread both need
     * to access members of this class in a synchronized fashion.
     */
    protected Object lock = new Object();

    /**
     * Column ids placed in the query's CList; subclasses decide which fields are fetched.
     */
    public abstract int[] getColIDs();

    public AbstractResultHandler() {
        this.exception = null;
    }

    public void handleException(QuickBaseException exception) {
        synchronized (lock) {
            this.exception = exception;
        }
    }

    /**
     * QuickBaseUtil loops on isDone(), so its getRecords returns only after this runs.
     */
    public void done() {
        synchronized (lock) {
            this.done = true;
        }
    }

    /**
     * Indicates a successful retrieval of records.
     * 
     * @return
     */
    public boolean isDone() {
        synchronized (lock) {
            return this.done;
        }
    }

    /**
     * Returns retrieved records.
     * 
     * @return
     */
    public List<T> getRecords() {
        synchronized (lock) {
            return records;
        }
    }

    /**
     * Exception occurred during query invocation.
     * 
     * @return
     */
    public QuickBaseException getException() {
        synchronized (lock) {
            return exception;
        }
    }

}
