/*
 * Builds a response representation from an example body by running the parent's parseBody, naming
 * beans with the "Result" suffix. The two-argument form passes a null expected content type.
 */
package com.priraro.langpack.builder.rest.parser;

import com.priraro.langpack.builder.rest.RestLangPackBuilderIface;

public class ParsedResponse extends ParsedRepresentation {

    @Override
    public String getPostfix() {
        return "Result";
    }

    public static ParsedResponse parse(String baseName, String responseExample) {
        return parse(baseName, responseExample, null);
    }

    public static ParsedResponse parse(String baseName, String responseExample,
                                       final RestLangPackBuilderIface.ContentType expectedContentType) {
        ParsedResponse resp = new ParsedResponse();
        resp.parseBody(baseName, responseExample, expectedContentType);
        return resp;
    }
}
