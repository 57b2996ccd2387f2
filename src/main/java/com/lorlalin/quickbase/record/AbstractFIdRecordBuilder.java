package com.lorlalin.quickbase.record;

import com.intuit.quickbase.api.QuickBaseFieldResolver;
import com.intuit.quickbase.api.QuickBaseStandardFieldResolvers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Implements common functionality for {@link FIdRecordBuilder}.
 * 
 */
public abstract class AbstractFIdRecordBuilder implements FIdRecordBuilder {

    /**
     * Structured fields, turned into XML by DataField.toString() when records are added or updated
     * with an app token.
     */
    private List<DataField<Object>> fieldDetails = new ArrayList<DataField<Object>>();

    /**
     * Returns the {@link DataField} object representing a record to be used for
     * adding and updating records. {@inheritDoc}
     */
    @Override
    public List<DataField<Object>> getFieldDetails() {
        // Returns the live list, not a copy, so callers adding to it change this builder.
        return fieldDetails;
    }

    /**
     * Adds the DataField object to the list
     * 
     * @param data
     */
    public void addField(DataField data) {
        // Takes a raw DataField so any value type fits the Object-typed list; the field is not
        // checked for null.
        fieldDetails.add(data);
    }

    /**
     * Field id and string value pairs, sent as field elements by the NameValuePair overloads of
     * QuickBaseUtil.
     */
    private List<NameValuePair> fieldValues = new ArrayList<NameValuePair>();

    /**
     * {@inheritDoc}
     */
    public List<NameValuePair> getFieldValues() {
        return fieldValues;
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param fieldId
     * @param value
     */
    protected void addField(Integer fieldId, String value) {
        addField(fieldId, value, QuickBaseStandardFieldResolvers.STRING_RESOLVER);
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param fieldId
     * @param value
     */
    protected void addField(Integer fieldId, Integer value) {
        addField(fieldId, value, QuickBaseStandardFieldResolvers.INTEGER_RESOLVER);
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param fieldId
     * @param value
     */
    protected void addField(Integer fieldId, Long value) {
        addField(fieldId, value, QuickBaseStandardFieldResolvers.LONG_RESOLVER);
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param fieldId
     * @param value
     */
    protected void addField(Integer fieldId, Boolean value) {
        addField(fieldId, value, QuickBaseStandardFieldResolvers.BOOLEAN_RESOLVER);
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param fieldId
     * @param value
     */
    protected void addField(Integer fieldId, Float value) {
        addField(fieldId, value, QuickBaseStandardFieldResolvers.FLOAT_RESOLVER);
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param fieldId
     * @param value
     */
    protected void addField(Integer fieldId, File value) {
        addField(fieldId, value, QuickBaseStandardFieldResolvers.FILE_RESOLVER);
    }

    /**
     * Utility method for subclasses to add a field with the given value.
     * 
     * @param <T>
     * @param fieldId
     * @param value
     * @param resolver
     */
    protected <T> void addField(Integer fieldId, T value, QuickBaseFieldResolver<T> resolver) {
        // The resolver receives the value even when it is null, so it must accept null. The null
        // value is then dropped, so this path never sends an empty field.
        NameValuePair pair = new NameValuePair(String.valueOf(fieldId), resolver.toString(value));
        if (value != null) {
            fieldValues.add(pair);
        }
    }
}
