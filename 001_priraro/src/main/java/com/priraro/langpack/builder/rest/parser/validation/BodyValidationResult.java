/*
 * Holds the outcome of validating a body: whether it passed, the content type it was checked as,
 * and its errors. The errors are put in document order as the object is built. Two shared
 * instances cover the empty-body and valid-JSON cases.
 */
package com.priraro.langpack.builder.rest.parser.validation;

import com.priraro.langpack.builder.rest.RestLangPackBuilderIface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BodyValidationResult {

    /**
     * Shared result for a null or empty body: valid, with no content type.
     */
    public static BodyValidationResult EMPTY_BODY =
            new BodyValidationResult(true, null, Collections.EMPTY_LIST);

    public static BodyValidationResult VALID_JSON_BODY =
        new BodyValidationResult(true, RestLangPackBuilderIface.ContentType.JSON, Collections.EMPTY_LIST);

    private boolean isValid;

    private RestLangPackBuilderIface.ContentType contentType;

    private List<ValidationResultEntry> errors;

    public BodyValidationResult(boolean isValid, RestLangPackBuilderIface.ContentType contentType,
                                List<ValidationResultEntry> errors) {
        this.isValid = isValid;
        this.contentType = contentType;
        // The given list is sorted in place, so the caller's list is reordered rather than copied.
        this.errors = errors;
        // order by location
        Collections.sort(errors, new Comparator<ValidationResultEntry>() {
            @Override
            public int compare(ValidationResultEntry o1, ValidationResultEntry o2) {
                // Entries with no location come first, then the rest by line and then column:
                // (2,5), then (2,9), then (3,1).
                if (null == o1.getDocLocation() && null != o2.getDocLocation()) {
                    return -1;
                }
                if (null != o1.getDocLocation() && null == o2.getDocLocation()) {
                    return 1;
                }
                if (null == o1.getDocLocation() && null == o2.getDocLocation()) {
                    return 0;
                }
                if (o1.getDocLocation().getLine() != o2.getDocLocation().getLine()) {
                    return o1.getDocLocation().getLine() - o2.getDocLocation().getLine();
                }
                return o1.getDocLocation().getCol() - o2.getDocLocation().getCol();
            }

            @Override
            public boolean equals(Object obj) {
                return false;
            }
        });
    }

    public boolean isValid() {
        return isValid;
    }

    public RestLangPackBuilderIface.ContentType getContentType() {
        return contentType;
    }

    public List<ValidationResultEntry> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Validation ").append(isValid ? "succeeded" : "failed")
            .append(" with content type ").append(contentType).append(".");
        if (!errors.isEmpty()) {
            sb.append(" Errors :\n");
            for (ValidationResultEntry error : errors) {
                sb.append(error.toString()).append("\n");
            }
        }
        return sb.toString();
    }
}
