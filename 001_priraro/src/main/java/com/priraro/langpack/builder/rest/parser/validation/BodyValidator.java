/*
 * Chooses a check by content type. Empty bodies get EMPTY_BODY, and JSON bodies get a full
 * JsonValidator run. FORM bodies only need one match of ExampleParser.FORM_PARAM_PATTERN, and any
 * other type is accepted without checking.
 */
package com.priraro.langpack.builder.rest.parser.validation;

import com.priraro.common.PicoUtils;
import com.priraro.langpack.builder.rest.RestLangPackBuilderIface;
import com.priraro.langpack.builder.rest.parser.ExampleParser;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public class BodyValidator {

    public static BodyValidationResult validateBody(String body) {
        // When no content type is given, it is guessed from the body.
        return validateBody(body, ExampleParser.guessContentType(body));
    }

    public static BodyValidationResult validateBody(String body, RestLangPackBuilderIface.ContentType contentType) {

        // Null or empty bodies return here, whatever the content type.
        if (!PicoUtils.isStringNotEmpty(body)) {
            return BodyValidationResult.EMPTY_BODY;
        }

        if (RestLangPackBuilderIface.ContentType.JSON == contentType) {
            // A new JsonValidator for each call, since it keeps results and a name stack as
            // instance state.
            List<ValidationResultEntry> errors = new JsonValidator().validate(body);
            if (errors.isEmpty()) {
                return BodyValidationResult.VALID_JSON_BODY;
            }
            return new BodyValidationResult(false, contentType, errors);
        } else if (RestLangPackBuilderIface.ContentType.FORM == contentType) {
            Matcher m = ExampleParser.FORM_PARAM_PATTERN.matcher(body);
            // Uses find, not matches: one matching fragment anywhere is enough. A failure carries
            // no error entries.
            if (!m.find()) {
                return new BodyValidationResult(false, contentType, Collections.EMPTY_LIST);
            }
        }

        // Bodies of any other content type get no check at all.
        return new BodyValidationResult(true, contentType, Collections.EMPTY_LIST);
    }
}
