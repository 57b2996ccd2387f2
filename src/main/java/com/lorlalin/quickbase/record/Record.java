package com.lorlalin.quickbase.record;

/**
 * Interface to be implemented by all records in this system.
 * 
 */
public interface Record {

    /**
     * QuickBase record id.
     * 
     * @return
     */
    public Integer getRecordId();
}
