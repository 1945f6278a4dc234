/*
 * Describes one HTTP call for AsyncNet. The URL, method and response parser are fixed at
 * construction; the body is optional and set afterwards.
 */
package com.renlenex.analytics.networking;

import com.renlenex.analytics.networking.parsers.IStreamParser;

/**
 * One HTTP request: address, method, optional body, and the parser that reads the answer.
 */
public class Request<T> {
    private final String url;
    private final IStreamParser<T> parser;
    private final String method;
    /**
     * Null until addBody is called; AsyncNet writes a body only when this is not null.
     */
    private String body;

    public Request(String url, IStreamParser<T> parser, String method) {
        this.url = url;
        this.parser = parser;
        this.method = method;
    }

    public void addBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public IStreamParser<T> getParser() {
        return parser;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }
}
