/*
 * Three static resolvers convert between QuickBase field text and Java values: dates carried as
 * millisecond counts, multiline text with "<BR/>" tags removed on read, and integers where blank
 * input reads as zero.
 */
package com.lorlalin.quickbase.record;

import com.intuit.quickbase.api.QuickBaseFieldResolver;

import java.util.Date;

/**
 * A modified version of the standard QuickBase field resolvers with a few
 * custom resolvers.
 * 
 */
public class CustomQuickBaseFieldResolvers {

    public static QuickBaseFieldResolver<Date> DATE_RESOLVER = new QuickBaseFieldResolver<Date>() {

        @Override
        public Date resolve(String str) {
            try {
                // The text is read as milliseconds since the epoch, so "86400000" gives one day
                // after the epoch; text that is not a number yields null instead of an exception.
                return new Date(Long.valueOf(str));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public String toString(Date field) {
            if (field == null)
                return null;
            return String.valueOf(field.getTime());
        }
    };

    public static QuickBaseFieldResolver<String> MULTILINE_STRING_RESOLVER = new QuickBaseFieldResolver<String>() {

        @Override
        public String resolve(String string) {
            // Only the exact uppercase "<BR/>" form is removed, and toString passes text through
            // unchanged.
            return string.replace("<BR/>", "");
        }

        @Override
        public String toString(String field) {
            return field;
        }
    };

    public static QuickBaseFieldResolver<Integer> CUSTOM_INT_RESOLVER = new QuickBaseFieldResolver<Integer>() {

        @Override
        public Integer resolve(String string) {
            Integer i = null;
            // Null, empty or whitespace-only text gives 0, so "  " resolves to 0. Other text is
            // not trimmed before parsing, so " 5" makes Integer.valueOf throw
            // NumberFormatException.
            if (string != null && !string.trim().isEmpty()) {
                i = Integer.valueOf(string);
            } else {
                i = 0;
            }
            return i;
        }

        @Override
        public String toString(Integer field) {
            return field.toString();
        }
    };
}
