/*
 * Parses one example HTTP request line, with an optional content type, body and headers, into what
 * a controller method needs: the HTTP verb, a method name, the path template and its {name}
 * parameters, query and form parameter names, and header names. All parsing happens in the
 * constructor in a fixed order. The URI is cut off the request line, then the query string and
 * scheme are removed, then host and path are separated, and only then are the verb and name
 * inferred. Bodies that are not form bodies go to the parent's parseBody under getBaseMethodName,
 * so request beans are named from the path rather than the verb.
 */
package com.priraro.langpack.builder.rest.parser;

import com.priraro.common.PicoUtils;
import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.controller.schema.spi.common.ControllerMethodImpl;
import com.priraro.controller.schema.spi.common.ControllerParamImpl;
import com.priraro.langpack.builder.rest.RestLangPackBuilderIface;
import com.priraro.langpack.common.LangPackUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedRequest extends ParsedRepresentation {

    /**
     * Non-greedy capture, so "{a}/{b}" yields "a" and then "b", not a single match "a}/{b".
     */
    private static final Pattern TEMPLATE_PARAM_PATTERN = Pattern.compile("\\{(.*?)\\}");


    private ControllerMethod.METHOD methodType;
    private String methodName;
    private String templateRequest;
    private List<String> queryParams;

    private String fullPath = "";

    private RestLangPackBuilderIface.ContentType requestContentType;

    private String requestBody;

    private List<String> templateParams;

    private List<String> formParams;

    /**
     * Passes no name, so the method name is inferred from the verb and path.
     */
    public ParsedRequest(String requestUrl) {
       this(null, requestUrl);
    }

    /**
     * Passes no content type, body or headers, so the content type is whatever
     * ExampleParser.guessContentType gives for a null body.
     */
    public ParsedRequest(String name, String requestUrl) {
        this(name, requestUrl, null, null, null);
    }

    /**
     * @param name the method name
     * @param requestLine like: GET https://localhost:8080/stock/quote/{symbol}?id=5
     * @param requestBody request body content, JUST content, NOTHING else.
     * @param requestHeaders header key value pairs.
     */
    public ParsedRequest(String name, String requestLine, RestLangPackBuilderIface.ContentType requestContentType,
                         String requestBody, Map<String, String> requestHeaders) {
        // Only null and empty lines are rejected here; everything else reaches the split.
        if (null == requestLine || requestLine.isEmpty()) {
            throw new IllegalArgumentException();
        }
        String[] split = PicoUtils.simpleSplit(requestLine, " ");

        String uri = split[split.length - 1];

        String urlWithoutQuery = null;
        String queryString = null;

        int pos = uri.indexOf('?');
        if (pos > 0) {
            urlWithoutQuery = uri.substring(0, pos);
            queryString = uri.substring(pos+1);
        } else {
            urlWithoutQuery = uri;
        }

        String host = "";

        // remove http or https part
        String uriWithoutProtocol;
        // The scheme is matched case-insensitively, but the remainder keeps its original casing.
        if (urlWithoutQuery.toLowerCase().startsWith("http://")) {
            uriWithoutProtocol = urlWithoutQuery.substring("http://".length());
        } else if (urlWithoutQuery.toLowerCase().startsWith("https://")) {
            uriWithoutProtocol = urlWithoutQuery.substring("https://".length());
        } else {
            uriWithoutProtocol = urlWithoutQuery;
        }

        // Splits at the first slash and drops that slash: "localhost:8080/stock/quote/{symbol}"
        // gives host "localhost:8080" and fullPath "stock/quote/{symbol}". A URI that starts with
        // '/' has pos 0, so it goes wholly into host and fullPath stays "".
        pos = uriWithoutProtocol.indexOf('/');
        if (pos > 0) {
            host = uriWithoutProtocol.substring(0, pos);
            fullPath = uriWithoutProtocol.substring(pos+1);
        } else {
            host = uriWithoutProtocol;
        }

        // A verb is only taken from a line of two or more tokens; inferMethodType turns null or
        // unknown verbs into GET.
        String methodTypeStr = split.length > 1 ? split[0] : null;

        methodType = inferMethodType(methodTypeStr);

        // A non-empty explicit name always wins over the inferred one.
        if (PicoUtils.isStringNotEmpty(name)) {
            methodName = name;
        } else {
            methodName = inferMethodName(methodType, fullPath, host);
        }

        queryParams = new LinkedList<>();
        if (PicoUtils.isStringNotEmpty(queryString)) {
            parseQueryOrFormParams(queryString, queryParams);
        }

        templateParams = new LinkedList<>();
        // Template names come from the path only, never from the host or the query.
        parseTemplateParams(fullPath, templateParams);

        templateRequest = urlWithoutQuery;

        // The content type is guessed before the FORM check below, so a body guessed as FORM still
        // has its form parameters collected.
        if (null == requestContentType) {
            requestContentType = ExampleParser.guessContentType(requestBody);
        }

        this.requestContentType = requestContentType;
        this.requestBody = requestBody;

        formParams = new LinkedList<>();
        // Form bodies are parsed like query strings: "a=1&b=2" gives ["a", "b"].
        if (RestLangPackBuilderIface.ContentType.FORM.equals(requestContentType) && PicoUtils.isStringNotEmpty(requestBody)) {
            parseQueryOrFormParams(requestBody, formParams);
        }

        // Only header names are kept, in the map's key order; the values are dropped. headers is
        // inherited from ParsedRepresentation.
        if (null != requestHeaders && !requestHeaders.isEmpty()) {
            headers = new LinkedList<>(requestHeaders.keySet());
        } else {
            headers = Collections.emptyList();
        }

        // Form bodies are skipped here because their fields are already held in formParams.
        if (PicoUtils.isStringNotEmpty(requestBody) && !RestLangPackBuilderIface.ContentType.FORM.equals(requestContentType)) {
            // The bean is named like the response's, from the method name without its verb.
            super.parseBody(getBaseMethodName(), requestBody, requestContentType);
        }
    }

    @Override
    public String getPostfix() {
        return "Request";
    }

    public ControllerMethod.METHOD getMethodType() {
        return methodType;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Strips the first verb prefix found, in enum order, in lower case: "postCustomerProfile"
     * gives "CustomerProfile". A name with no verb prefix, such as an explicit name, is returned
     * whole.
     */
    public String getBaseMethodName() {
        for (ControllerMethod.METHOD method : ControllerMethod.METHOD.values()) {
            String verb = method.name().toLowerCase();
            if (methodName.startsWith(verb)) {
                return methodName.substring(verb.length());
            }
        }
        return methodName;
    }

    public String getHttpRequestTemplate() {
        return templateRequest;
    }

    public List<String> getTemplateParams() {
        return templateParams;
    }

    /**
     * Only the query list is wrapped read-only; getTemplateParams and getFormParams return their
     * lists directly.
     */
    public List<String> getQueryParams() {
        return Collections.unmodifiableList(queryParams);
    }

    public List<String> getFormParams() {
        return formParams;
    }

    @Override
    public List<String> getHeaders() {
        return headers;
    }

    public RestLangPackBuilderIface.ContentType getRequestContentType() {
        return requestContentType;
    }

    /**
     * Extract names of all template parameters (i.e. parameters in the form {foo} or {bar} within
     * a URI template. The returned list will be in the order they are met in the provided
     * <tt>pathStr</tt>
     *
     * @param pathStr the path (from the URI, not including query string) to parse and extract
     *                         template parms from
     * @param templateParams storage for the template parameter names that are discovered in
     *                             <tt>pathStr</tt>
     */
    private static void parseTemplateParams(String pathStr, List<String> templateParams) {
        // "stock/{sym}/x/{id}" adds "sym" and then "id". Duplicates are kept.
        Matcher m = TEMPLATE_PARAM_PATTERN.matcher(pathStr);
        while (m.find()) {
            templateParams.add(m.group(1));
        }
    }

    /**
     * Collects names only. Each non-empty '&' term is split on '=', so "id=5&flag" gives ["id",
     * "flag"], and duplicates are kept. A term that splits into more than two parts throws
     * IllegalArgumentException.
     */
    private static void parseQueryOrFormParams(String paramStr, List<String> paramNames) {
        String[] split = PicoUtils.simpleSplit(paramStr, "&");
        for (String term : split) {
            if (!term.isEmpty()) {
                String[] parts = PicoUtils.simpleSplit(term, "=");
                if (1 == parts.length || 2 == parts.length) {
                    paramNames.add(parts[0]);
                } else {
                    throw new IllegalArgumentException("term: " + term);
                }
            }
        }
    }

    /**
     * The lookup ignores case, so "post" gives POST. Null, empty and unrecognised verbs make
     * valueOf throw, which is caught, and fall back to GET.
     */
    public static ControllerMethod.METHOD inferMethodType(String methodTypeStr) {
        if (PicoUtils.isStringNotEmpty(methodTypeStr)) {
            try {
                ControllerMethod.METHOD method = ControllerMethod.METHOD.valueOf(methodTypeStr.toUpperCase());
                return null == method ? ControllerMethod.METHOD.GET : method;
            } catch (Exception e) {
            }
        }
        return ControllerMethod.METHOD.GET;
    }

    public String inferMethodName(ControllerMethod.METHOD method, String fullPath, String host) {
        String result = inferName(method, fullPath);
        if (result.isEmpty() && null != host && !host.isEmpty()) {
            host = host.replace('.', '/');
            result = inferName(method, host);
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("can't infer name from: " + fullPath);
        }
        // purge non alphanumeric; digits are dropped until a letter has been kept
        StringBuilder newMethodName = new StringBuilder();
        // Example: "get-quote_2" gives "getquote2"; only letters and digits that follow a letter
        // survive.
        for (int i =0; i < result.length(); i++) {
            char c = result.charAt(i);
            if (Character.isLetter(c)) {
                newMethodName.append(c);
            } else if (Character.isDigit(c) && newMethodName.length() > 0) {
                newMethodName.append(c);
            }
        }
        return newMethodName.toString();
    }

    /**
     * to infer method name from the path. The rule is simple, just follow Java method
     * name convention, to lowercase method type, then normalize path, e.g.,
     * REST POST /customer/profile -> postCustomerProfile
     * @param method it can be null
     */
    protected static String inferName(ControllerMethod.METHOD method, String path) {
        StringBuilder sb = new StringBuilder();
        String[] split = PicoUtils.simpleSplit(path, "/");
        for (String section : split) {
            if (!section.isEmpty()) {
                if (null != method && sb.length() <=0) {
                    sb.append(method.toString().toLowerCase());
                }
                if (sb.length() <= 0) {
                    sb.append(section); // just use it as is
                } else {
                    String name = LangPackUtils.upperFirstLetter(section.toLowerCase());
                    sb.append(name);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Adds one parameter to controllerBuilder. Template parameters are required and every other
     * style is optional. When both a type string and genericType are given, both setters run, the
     * class one last.
     */
    public void addParamFor(String param, ControllerParam.STYLE style, String type,
                            Class<?>genericType, ControllerMethodImpl.Builder controllerBuilder) {
        ControllerParamImpl.Builder paramBuilder = controllerBuilder.param();
        paramBuilder.name(param).style(style).optional(style != ControllerParam.STYLE.TEMPLATE);
        if (PicoUtils.isStringNotEmpty(type)) {
            paramBuilder.type(type);
        }
        if (null != genericType) {
            paramBuilder.type(genericType);
        }
        paramBuilder.build();
    }

    /**
     * The path exactly as parsed: no leading slash and no query, with placeholders intact.
     */
    public String getOriginalPath() {
        return fullPath;
    }

    /**
     *
     * e.g., context/get/{code}, will return: get/{code}
     */
    public String getOriginalPathWithoutContext() {
        if (!fullPath.startsWith("{")) {// a leading template param means no context
            // Drops the first segment. A single-segment path such as "quote" has no slash and is
            // returned whole.
            int pos = fullPath.indexOf('/');

            if (pos > 0) {
                return fullPath.substring(pos+1);
            }
        }
        return fullPath;
    }
}
