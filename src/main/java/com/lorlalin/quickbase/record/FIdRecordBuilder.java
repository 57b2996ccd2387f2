package com.lorlalin.quickbase.record;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * This is used for transforming a record in java to a Data Field record in
 * QuickBase.
 * 
 */
public interface FIdRecordBuilder {

    /**
     * Returns the {@link DataField} list object representing a record to be used
     * for adding and updating records.
     * 
     * @return
     */
    public List<DataField<Object>> getFieldDetails();

    /**
     * Returns the field values of the record.
     * 
     * @return
     */
    public List<NameValuePair> getFieldValues();

}
