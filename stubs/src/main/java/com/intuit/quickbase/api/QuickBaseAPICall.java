/*
 * Stand-in for Intuit's QuickBase Java SDK, which no package registry serves; written from this
 * project's calls to it.
 */
package com.intuit.quickbase.api;

/**
 * The XML API actions; a constant's name is the action sent in the QUICKBASE-ACTION header.
 */
public enum QuickBaseAPICall {
    API_Authenticate, API_DoQuery, API_AddRecord, API_EditRecord
}
