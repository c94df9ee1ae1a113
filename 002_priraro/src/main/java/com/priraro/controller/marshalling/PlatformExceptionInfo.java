/*
 * Defines the status codes an exception maps to and the read side of its marshalled form. Besides
 * reading the stored details, a caller can get back an exception object through reconstitute.
 */
package com.priraro.controller.marshalling;

/**
 * Stores and retrieves information about an exception that is provided by the application.
 */


public interface PlatformExceptionInfo {

	static public interface StatusCodeContainer {
		int getStatusCode ();
		void setStatusCode (int statusCode);
	}

	static public enum StatusCode
		{
		BadRequest(400),
		NotAuthorized(401),
		Forbidden(403),
		NotModified(304),
		NotFound(404),
		InternalServerError(500),
		Conflict(409);

		private int code;

		private StatusCode(int code)
			{ this.code = code; }

		/**
		 * Returns the number given to the constant, so NotFound gives 404.
		 */
		public int asInt ()
			{ return code; }

		}

	public StatusCode getStatusCode();
	public String getMessage ();
	public String getExceptionClassName ();
	public String getStackTrace ();

	public <T extends Throwable> T reconstitute ();
}
