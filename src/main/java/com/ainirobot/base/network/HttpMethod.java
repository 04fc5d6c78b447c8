package com.ainirobot.base.network;

/**
 * The HTTP methods a request can be built with; the name is the method sent.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE
}
