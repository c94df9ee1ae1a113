/*
 * Validates a JSON example in two stages. First ObjectMapper parses it, and any syntax error
 * becomes a single INVALID_FORMAT entry. Then a streaming parser walks the tokens twice, looking
 * for empty objects, empty arrays and nulls, each keyed by a dotted property path. The
 * VERIFICATION pass records the first suspect per path. The CLEANING pass removes a path once any
 * node there has content, so a field that is null in one array element but set in another is not
 * reported. The results map is never cleared, so each instance serves one validate call.
 */
package com.priraro.langpack.builder.rest.parser.validation;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonLocation;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

public class JsonValidator implements Validator {
    /**
     * VERIFICATION only adds entries and CLEANING only removes them.
     */
    private static enum ScanPhase {
        VERIFICATION,
        CLEANING;
    }

    /**
     * Keyed by node path, keeping one entry per path in discovery order.
     */
    private Map<String, ValidationResultEntry> invalidJsonNodes = new LinkedHashMap<String, ValidationResultEntry>();
    private static final JsonFactory jsonFactory = new JsonFactory();
    private final Stack<String> propertyNameStack = new Stack<>();
    /**
     * Matches Jackson's "\n at [Source…]" suffix, which is removed because the location is
     * reported separately.
     */
    private static final Pattern JsonProcessingException_MESSAGE_PATTERN = Pattern.compile("\n at \\[Source.+\\]");

    static {
        // These features apply only to the two streaming passes; the ObjectMapper below uses its
        // own defaults.
        jsonFactory.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
        jsonFactory.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        jsonFactory.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
        jsonFactory.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
    }

    @Override
    public List<ValidationResultEntry> validate(String body) {

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // The tree is discarded; only whether parsing throws matters here.
            objectMapper.readTree(body);

        } catch (JsonProcessingException e) {
            String message = null;
            Matcher m = JsonProcessingException_MESSAGE_PATTERN.matcher(e.getMessage());
            if (m.find()) {
                // remove Source info from message.
                // e.g., java.lang.Exception message:
                // Problem: Unrecognized token 'ArrangeAdapter': was expecting 'null', 'true', 'false' or NaN
                // at [Source: java.io.StringReader@546eed32; line: 4, column: 44]
                // will becomes:
                // java.lang.Exception message:
                // Problem: Unrecognized token 'ArrangeAdapter': was expecting 'null', 'true', 'false' or NaN
                message = m.replaceAll("");
            } else {
                message = e.getMessage();
            }

            return Arrays.asList(
                    new ValidationResultEntry(null, ValidationResultEntry.ErrorType.INVALID_FORMAT, convertLocation(e.getLocation()), message));
        } catch (IOException e) {
            return Arrays.asList(
                    new ValidationResultEntry(null, ValidationResultEntry.ErrorType.INVALID_FORMAT, null, e.getMessage()));
        }

        // first pass collects invalid nodes, second pass drops those that turned out to have values
        try {
            // A fresh parser for each pass, because a parser cannot be rewound. Verification must
            // run before cleaning.
            JsonParser parser = jsonFactory.createJsonParser(body);
            validateNode(parser, ScanPhase.VERIFICATION);
            parser = jsonFactory.createJsonParser(body);
            validateNode(parser, ScanPhase.CLEANING);
        } catch (IOException e) {
            return Arrays.asList(
                    new ValidationResultEntry(null, ValidationResultEntry.ErrorType.INVALID_FORMAT, null, e.getMessage()));
        }

        List<ValidationResultEntry> result = new LinkedList<>();
        // Copied into a LinkedList, which BodyValidationResult can sort in place.
        result.addAll(invalidJsonNodes.values());
        return result;
    }

    /**
     * Tracks the innermost container that has not yet seen content, and startLocation marks where
     * the last container or field began. The stack holds the enclosing field names.
     */
    private void validateNode(JsonParser parser, ScanPhase scanPhase) throws IOException {
        String currentPropertyName = null;
        JsonLocation currentLocation = null;
        JsonLocation startLocation = null;

        boolean arrayJustStarted = false;
        boolean objectJustStarted = false;

        // clear state
        propertyNameStack.clear();

        JsonToken currentToken = parser.nextToken();
        while(currentToken != null) {
            currentLocation = parser.getCurrentLocation();
            switch(currentToken){
                case START_OBJECT:
                    // An object that is a field's value pushes that name. Each object inside an
                    // array pushes the array's name again, so in {"items":[{"a":null},{"a":1}]}
                    // both elements check the path "items.a".
                    if (null != currentPropertyName) {
                        propertyNameStack.push(currentPropertyName);
                    }
                    objectJustStarted = true;
                    arrayJustStarted = false;
                    startLocation = currentLocation;
                    break;
                case END_OBJECT:
                    // Restores the enclosing field's name, so the closed object is judged under
                    // its own path.
                    if (!propertyNameStack.isEmpty()) {
                        currentPropertyName = propertyNameStack.pop();
                    } else {
                        currentPropertyName = null;
                    }
                    // "{}" is recorded as EMPTY_OBJECT at the location saved at its START_OBJECT.
                    if (objectJustStarted) {
                        addInvalidEntry(ValidationResultEntry.ErrorType.EMPTY_OBJECT, currentPropertyName, startLocation, scanPhase);
                    } else {
                        removeInvalidNode(currentPropertyName, scanPhase);
                    }
                    objectJustStarted = false;
                    break;
                case START_ARRAY:
                    // Arrays push nothing, so their elements are checked under the array's field
                    // name.
                    arrayJustStarted = true;
                    objectJustStarted = false;
                    startLocation = currentLocation;
                    break;
                case END_ARRAY:
                    // "[]" is recorded as EMPTY_ARRAY under the current field name.
                    if (arrayJustStarted) {
                        addInvalidEntry(ValidationResultEntry.ErrorType.EMPTY_ARRAY, currentPropertyName, startLocation, scanPhase);
                    } else {
                        removeInvalidNode(currentPropertyName, scanPhase);
                    }
                    arrayJustStarted = false;
                    break;
                case VALUE_NULL:
                    // point to beginning of "null"
                    addInvalidEntry(ValidationResultEntry.ErrorType.NULL_PROPERTY, currentPropertyName,
                            new JsonLocation(currentLocation.getSourceRef(),
                            currentLocation.getByteOffset(),
                            currentLocation.getLineNr(),
                            currentLocation.getColumnNr() - 4), scanPhase);
                    // Cleared so a later token with no FIELD_NAME of its own is not attributed to
                    // this field.
                    currentPropertyName = null;
                    break;
                case FIELD_NAME:
                    // A field clears both flags, so its enclosing object no longer counts as
                    // empty.
                    currentPropertyName = parser.getCurrentName();
                    objectJustStarted = false;
                    arrayJustStarted = false;
                    startLocation = currentLocation;
                    break;
                case VALUE_FALSE:
                case VALUE_TRUE:
                case VALUE_NUMBER_FLOAT:
                case VALUE_NUMBER_INT:
                case VALUE_STRING:
                    // A scalar shows its path has content; in CLEANING this removes any suspect
                    // recorded there.
                    removeInvalidNode(currentPropertyName, scanPhase);
                    arrayJustStarted = false;
                    break;
                // All other token types are ignored.
                default:
            }
            currentToken = parser.nextToken();
        }
    }

    /**
     * Joins the stack with dots and appends the current name unless it equals the top of the
     * stack. With stack [order, items], "id" gives "order.items.id" and "items" gives
     * "order.items".
     */
    private String getNodePath(String currentPropertyName) {
        StringBuilder sb = new StringBuilder();
        if (!propertyNameStack.isEmpty()) {
            for (int i =0; i < propertyNameStack.size(); i++) {
                sb.append(propertyNameStack.get(i));
                if (i < propertyNameStack.size() - 1) {
                    sb.append(".");
                }
            }
        }

        // FIELD_NAME can come before node start
        if (null != currentPropertyName &&
            (propertyNameStack.isEmpty() ||
            (!propertyNameStack.isEmpty() && !currentPropertyName.equals(propertyNameStack.peek())))) {
            if (!propertyNameStack.isEmpty()) {
                sb.append(".");
            }
            sb.append(currentPropertyName);
        }
        return sb.toString();
    }

    private void addInvalidEntry(ValidationResultEntry.ErrorType errorType, String currentPropertyName,
                                 JsonLocation currentLocation, ScanPhase scanPhase) {
        // Only VERIFICATION adds, and the first entry per path wins along with its location. The
        // entry stores the bare property name, not the path.
        if (scanPhase == ScanPhase.VERIFICATION) {
            String nodePath = getNodePath(currentPropertyName);
            if (!invalidJsonNodes.containsKey(nodePath)) {
                invalidJsonNodes.put(nodePath,
                        new ValidationResultEntry(currentPropertyName, errorType,
                                convertLocation(currentLocation), null));
            }
        }
    }

    private void removeInvalidNode(String currentPropertyName, ScanPhase scanPhase) {
        String nodePath = getNodePath(currentPropertyName);
        // Only CLEANING removes entries.
        if (invalidJsonNodes.containsKey(nodePath) && scanPhase == ScanPhase.CLEANING) {
            invalidJsonNodes.remove(nodePath);
        }
    }

    private DocLocation convertLocation(JsonLocation jsonLocation) {
        // A null location gives a null DocLocation, which BodyValidationResult sorts first.
        if (null != jsonLocation) {
            return new DocLocation(jsonLocation.getLineNr(), jsonLocation.getColumnNr());
        }
        return null;
    }
}
