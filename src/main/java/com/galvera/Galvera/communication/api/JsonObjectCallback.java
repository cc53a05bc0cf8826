package com.galvera.Galvera.communication.api;

/**
 * A RequestCallback whose onResult gets the response parsed as a JSONObject.
 */
public interface JsonObjectCallback extends RequestCallback {
}
