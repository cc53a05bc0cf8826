package com.galvera.Galvera.communication.api;

/**
 * A RequestCallback whose onResult gets the response parsed as a JSONArray.
 */
public interface JsonArrayCallback extends RequestCallback {
}
