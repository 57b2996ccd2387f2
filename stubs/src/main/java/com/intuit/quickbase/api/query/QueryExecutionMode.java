/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api.query;

/**
 * How a query runs; this replacement runs every query synchronously.
 */
public enum QueryExecutionMode {
    synchronous
}
