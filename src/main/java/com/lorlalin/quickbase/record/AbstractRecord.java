package com.lorlalin.quickbase.record;

/**
 * Implements common functionality for records.
 * 
 */
public abstract class AbstractRecord implements Record {

    /**
     * QuickBase record id.
     */
    protected Integer recordId;

    /**
     * The id is stored as given; null is not rejected here.
     */
    protected AbstractRecord(Integer recordId) {
        this.recordId = recordId;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getRecordId() {
        return recordId;
    }
}
