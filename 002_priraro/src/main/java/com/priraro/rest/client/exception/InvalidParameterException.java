/*
 * Signals a request parameter that was rejected with HTTP status 400, and keeps the parameter's
 * name and value for display.
 */
package com.priraro.rest.client.exception;

public class InvalidParameterException extends MagnetRestException {
    private static final long serialVersionUID = 1310498994426420344L;
    public static final int STATUS_BAD_REQUEST = 400;
    private String name;
    private String value;

    public InvalidParameterException(String parameterName, String value) {
        super(STATUS_BAD_REQUEST, "Parameter [" + parameterName + "] is invalid with value[" + value + "]");
        this.name = parameterName;
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("parameter name - ").append(name).append(" ; ");
        sb.append("parameter value - ").append(value).append(" ; ");
        return sb.toString();
    }
}
