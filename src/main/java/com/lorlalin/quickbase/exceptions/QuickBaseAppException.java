package com.lorlalin.quickbase.exceptions;

/**
 * A custom exception class used in the application.
 * 
 */
public class QuickBaseAppException extends Exception {

    private static final long serialVersionUID = -3477877274832709140L;

    /**
     * Thrown for configuration and QuickBase call failures.
     */
    public QuickBaseAppException(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Keeps the underlying QuickBase or loading failure as the cause.
     */
    public QuickBaseAppException(String errorMsg, Throwable t) {
        super(errorMsg, t);
    }

}
