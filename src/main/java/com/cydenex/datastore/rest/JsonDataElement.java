package com.cydenex.datastore.rest;

import com.google.gson.JsonElement;

/**
 * An internal interface to denote a DataElement that is a Json element.
 * 
 */
interface JsonDataElement {

    /**
     * Returns the underlying Json data.
     */
    public JsonElement getData();
}
