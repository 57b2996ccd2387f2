/*
 * Holds one field for an add or edit and writes it as XML only when toString is called, passing
 * the value through the resolver and then an XML escape.
 */
package com.lorlalin.quickbase.record;

import com.intuit.quickbase.api.QuickBaseFieldResolver;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A field id with its value and the resolver that writes the value as QuickBase text. Used when
 * records are added or updated with an app token.
 */
public class DataField<T> {

    private final Integer fieldId;

    private final T value;

    private final QuickBaseFieldResolver<T> resolver;

    public DataField(Integer fieldId, T value, QuickBaseFieldResolver<T> resolver) {
        this.fieldId = fieldId;
        this.value = value;
        this.resolver = resolver;
    }

    /**
     * The field element, for example <field fid="6">a&amp;b</field>. A null value gives the empty
     * element, which clears the field.
     */
    @Override
    public String toString() {
        // Null is tested before the resolver runs, so resolvers never see it; the escape turns
        // markup in a value into plain text, so "<i>" goes out as &lt;i&gt;.
        String text = value == null ? "" : StringEscapeUtils.escapeXml(resolver.toString(value));
        return "<field fid=\"" + fieldId + "\">" + text + "</field>";
    }
}
