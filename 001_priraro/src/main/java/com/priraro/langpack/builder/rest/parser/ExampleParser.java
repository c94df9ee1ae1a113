package com.priraro.langpack.builder.rest.parser;

import com.priraro.common.PicoUtils;
import com.priraro.langpack.builder.rest.RestLangPackBuilderIface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is to parse a REST request/response example into a SimpleModel with
 * name, request URL, headers, content types and bodies. For example:
 * 
 * <pre>
 * # users need to login first
 * 	+name postToLogin
 * 
 * 	+request
 * 		https://127.0.0.1/login
 * 		
 * 		+headers
 * 		   Host: localhost
 * 
 * 		+body
 * 			{
 * 				"j_username": "user",
 * 				"j_password": "secret"
 * 			}
 * 
 * 	+response
 * 		+content-type application/json
 * 
 * 		+body
 * 			{
 * 				"username": "user",
 * 				"userID": "d245d86e-b741-4bd1-8756-c2b95836aadd",
 * 				"createdOn": 1387857115126
 * 			}
 * </pre>
 */
public class ExampleParser {

	/**
	 * Used to join multi-line bodies, so the joined body depends on the platform's separator.
	 */
	public static final String		LINE_SEP	= System.getProperty("line.separator");
	/**
	 * With find(), this matches any text containing a non-empty key, "=", and a non-empty value.
	 * The bracketed tail is optional.
	 */
	public static final Pattern   FORM_PARAM_PATTERN = Pattern.compile("(.+=.+)[&(.+=.+)]*");


	private static enum State {
		INIT, // initial
		// states
		COMMENT, // #
		NAME, // +name
		REQUEST, // +request
		RESPONSE, // +response
		;
	}

	private static enum SubState {
		INIT, // initial
		// sub-states
		HEADERS, // +headers
		CONTENT_TYPE, // +content-type
		BODY, // +body
		;
	}

	public ExampleParser() {

	}

	/**
	 * Throws IllegalArgumentException for a null URL or a file with no non-blank lines. Throws
	 * IllegalStateException when name or request URL is missing.
	 */
	public SimpleModel parse(URL url) {
		if (null == url) {
			throw new IllegalArgumentException("url : " + url);
		}
		List<String> content = readLines(url);
		if (content.size() == 0) {
			throw new IllegalArgumentException(" content of url : " + url
					+ " is empty");
		}
		// loop through the list
		State state = State.INIT;
		SubState subState = SubState.INIT;
		SimpleModel model = new SimpleModel();
		for (String l : content) {
			// Lines arrive trimmed, so indented keywords are recognised. A lone "+" falls through
			// as plain data.
			if (l.startsWith("#")) {
				// it is a comment line, which we don't do anything about
				continue;
			} else if (l.startsWith("+")
					&& l.length() > "+".length()) {
				// split it with ' '
				String[] lineParts = l.substring("+".length()).split(" ");
				// Keywords are case-insensitive. An argument is taken only when the line splits
				// into exactly two space-separated parts, so "+name a b" leaves the name null.
				String keyword = lineParts[0].toLowerCase().trim();
				if ("name".equals(keyword)) {
					state = State.NAME;
					model.setName(lineParts.length == 2 ? lineParts[1].trim()
							: null);
				} else if ("request".equals(keyword)) {
					// Allowed from INIT or after +name. The following INIT data line sets the URL.
					switch (state) {
					case RESPONSE:
						throw new IllegalArgumentException(
								"request can't come after response");
					case REQUEST:
						throw new IllegalArgumentException(
								"Duplicated token : request");
					}
					state = State.REQUEST;
					subState = SubState.INIT;
				} else if ("response".equals(keyword)) {
					// After +name this passes without checking the request. validate still rejects
					// a missing URL.
					switch (state) {
					case RESPONSE:
						throw new IllegalArgumentException(
								"Duplicated token : response");
					case REQUEST:
						// a request URL must have been given
						if (null == model.getRequestUrl()) {
							// there is no request
							throw new IllegalArgumentException(
									"Found response but request not specified");
						}
						break;
					case INIT:
						// response before any request or name
						throw new IllegalArgumentException();
					}
					// move to response
					this.handleResponseLine(lineParts, model);
					state = State.RESPONSE;
					subState = SubState.INIT;
				} else if ("content-type".equals(keyword)) {
					// Arguments containing spaces, such as "application/json; charset=utf-8",
					// split into more than two parts and are dropped. Outside request or response,
					// the argument is ignored.
					subState = SubState.CONTENT_TYPE;
					String contentType = lineParts.length == 2 ? lineParts[1] : null;
					if (null != contentType) {
						switch (state) {
							case RESPONSE:
								model.setResponseContentType(contentType);
								break;
							case REQUEST:
								model.setRequestContentType(contentType);
								break;
						}
					}
				} else if ("headers".equals(keyword)) {
					subState = SubState.HEADERS;
				} else if ("body".equals(keyword)) {
					subState = SubState.BODY;
				} else {
					// unknown keywords are ignored
					continue;
				}
			} else {
				// plain data for different rawSchema
				switch (state) {
				case REQUEST:
					switch (subState) {
					case INIT:
						// Each further line before a sub-keyword replaces the URL.
						model.setRequestUrl(l);
						break;
					case HEADERS:
						model.addRequestHeader(l);
						break;
					case BODY:
						model.setRequestBody(null != model.getRequestBody() ? model
								.getRequestBody() + LINE_SEP + l
								: l);
						break;
					case CONTENT_TYPE:
						// plain text after +content-type is ignored
						break;
					}
					break;
				// Data lines before a sub-keyword in a response are ignored.
				case RESPONSE:
					switch (subState) {
					case HEADERS:
						model.addResponseHeader(l);
						break;
					case BODY:
						model.setResponseBody(null != model.getResponseBody() ? model
								.getResponseBody() + LINE_SEP + l
								: l);
						break;
					case CONTENT_TYPE:
						// plain text after +content-type is ignored
						break;
					}
					break;
				case NAME:
					// name should already set
					break;
				}
			}
		}
		this.validate(model);
		return model;
	}

	private void handleResponseLine(String[] lineParts, SimpleModel model) {
		// the arguments of the +response line are not used yet
	}

	private void validate(SimpleModel model) {
		if (null == model) {
			throw new IllegalArgumentException("Model is null");
		}
		if (null == model.getName()) {
			throw new IllegalStateException("name is not set");
		}
		if (null == model.getRequestUrl()) {
			throw new IllegalStateException("requestUrl is not set");
		}
	}

	/**
	 * Blank lines are dropped and the rest trimmed, using the default charset. Read errors are
	 * thrown as IllegalArgumentException.
	 */
	private List<String> readLines(URL url) {
		List<String> result = new LinkedList<String>();
		BufferedReader in = null;
		String inputLine = null;
		try {
			in = new BufferedReader(new InputStreamReader(url.openStream()));
			while ((inputLine = in.readLine()) != null) {
				if (PicoUtils.isStringNotEmpty(inputLine)) {
					result.add(inputLine.trim());
				}
			}
		} catch (Exception e) {
			// a partial read must not produce a truncated model
			throw new IllegalArgumentException("can't read url : " + url, e);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		return result;
	}

    /**
     * Returns null for a null or empty body. JSON is checked first and only by its bracket pair:
     * "{a=b}" is JSON, "a=1&b=2" is FORM, and "hello" is TEXT.
     */
    public static RestLangPackBuilderIface.ContentType guessContentType(String body) {
        RestLangPackBuilderIface.ContentType result = null;
        if (PicoUtils.isStringNotEmpty(body)) {
            String trimedBody = body.trim();
            if ((trimedBody.startsWith("{") && trimedBody.endsWith("}")) ||
                (trimedBody.startsWith("[") && trimedBody.endsWith("]"))) {
                // It is JSON
                result = RestLangPackBuilderIface.ContentType.JSON;
            } else {
                // Let's see if it is form parameter
                Matcher m = FORM_PARAM_PATTERN.matcher(trimedBody);
                if (m.find()) {
                    result = RestLangPackBuilderIface.ContentType.FORM;
                } else {
                    // we treat everything else as pure text, ignoring if it is XML or HTML or some plain text
                    result = RestLangPackBuilderIface.ContentType.TEXT;
                }
            }
        }

        return result;
    }

}
