/*
 * Signals an unsupported method with status 404 and keeps the method's name.
 */
package com.priraro.rest.client.exception;

public class MethodNotSupportedException extends MagnetRestException {
    private static final long serialVersionUID = 1310498994426420345L;
    public static final int STATUS_NOT_FOUND = 404;
    private String name;

    public MethodNotSupportedException(String methodName) {
        super(STATUS_NOT_FOUND, "Method [" + methodName + "] is not supported");
        this.name = methodName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("methodName - ").append(name).append("; ");
        return sb.toString();
    }
}
