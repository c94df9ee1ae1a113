package com.priraro.mobileserver.ibinder.restlike;

/**
 * Constants used for restful communication patterns.
 *
 */
public interface IBinderConstants {
    // HTTP like constants.
    /** The MIME type for URI-like calls over a service's binder. */
    String CONTENT_TYPE_JSON = "application/json";
    /** The MIME type for HTTP requests/responses. */
    String CONTENT_TYPE_HTTP = "message/http";

    /**
     * Method names spelled as the HTTP verbs of the same name.
     */
    String REQUEST_GET    = "GET";
    String REQUEST_PUT    = "PUT";
    String REQUEST_POST   = "POST";
    String REQUEST_DELETE = "DELETE";
}
