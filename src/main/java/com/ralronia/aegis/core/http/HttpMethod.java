/*
 * The HTTP verbs a request can use when it is sent.
 */
package com.ralronia.aegis.core.http;

public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE
}
