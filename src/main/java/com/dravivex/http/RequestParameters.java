/*
 * Immutable name/value pair whose getters HttpClientPro reads when it builds form and multipart
 * bodies.
 */
package com.dravivex.http;

/**
 * One name/value pair of a query string, form body or multipart field. The value may be null,
 * which is sent as an empty value.
 */
public class RequestParameters {

    private final String name;
    private final String value;

    public RequestParameters(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
