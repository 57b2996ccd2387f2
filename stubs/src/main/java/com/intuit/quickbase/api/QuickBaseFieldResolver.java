/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

/**
 * Converts between a field's QuickBase text and a Java value.
 */
public interface QuickBaseFieldResolver<T> {

    public T resolve(String text);

    public String toString(T value);
}
