/*
 * Gathers an exception's status code, message, class name, stack trace and live cause, then builds
 * a read-only view over them. The view reads the builder's fields at call time, so later builder
 * calls also change an info already built. In the getters, explicitly set strings win over values
 * taken from the cause. reconstitute hands back the cause itself when one is set, else rebuilds an
 * exception of the named class by reflection.
 */
package com.priraro.controller.marshalling;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.controller.marshalling.PlatformExceptionInfo.StatusCode;
import com.priraro.controller.marshalling.PlatformExceptionInfo.StatusCodeContainer;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.model.api.ResourceAlreadyExistsException;
import com.priraro.model.api.ResourceDoesNotExistException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.security.GeneralSecurityException;

import javax.security.auth.login.LoginException;

public class PlatformExceptionInfoBuilder {
	/**
	 * Holder class, so the log bundle is looked up only on first use, which happens in the failure
	 * path of reconstitute.
	 */
	private static class Lazy {
		public static final LogMessages Log = PlatformLogMessages.get(LogMessages.class);
	}

    /**
     * Stays InternalServerError until a cause mapping, a code or a code name sets it.
     */
    private StatusCode statusCode = StatusCode.InternalServerError;
    private Throwable cause;
    private String message = null;
    private String exceptionClass = null;
    private String stackTrace = null;

    protected class PlatformExceptionInfoImpl implements PlatformExceptionInfo {

        @Override
        public StatusCode getStatusCode() {
            return statusCode;
        }

        @Override
        public String getMessage() {
            // Needs either an explicit message or a cause to answer.
            return (message != null) ? message : cause.getMessage();
        }

        @Override
        public String getExceptionClassName() {
            return (exceptionClass != null) ? exceptionClass : cause.getClass().getName();
        }

        @Override
        public String getStackTrace() {
        	if (stackTrace != null) {
        		return stackTrace;
        	}

        	if (cause == null) {
                return null;
        	}

            // Prints the live cause's trace through a PrintStream and turns it into text with the
            // platform default charset.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos);
            cause.printStackTrace(ps);
            return baos.toString();
        }

        @Override @SuppressWarnings("unchecked")
        public <T extends Throwable> T reconstitute() {
            // A live cause is returned as the same object, keeping its own type, trace and status.
            if (cause != null) {
                return (T) cause;
            }

        	@SuppressWarnings({"rawtypes"})
            T t = null;

            try {
            	// reconstitute the exception, try and preserve the stack trace and status code
            	@SuppressWarnings({"rawtypes"})
                Class toCreate = Class.forName(getExceptionClassName(), false,
                		PlatformExceptionInfoBuilder.class.getClassLoader());
                if (!Throwable.class.isAssignableFrom(toCreate)) {
                	throw new IllegalArgumentException("Not a Throwable class: " + toCreate.getName());
                }
                // With no message the public no-argument constructor is used; if that lookup
                // throws, the catch block below handles it.
                if(null == message){
                	@SuppressWarnings("rawtypes")
                	Constructor constructor = 
                	toCreate.getConstructor();
                	if(null != constructor){
              		 t = (T)constructor.newInstance();
                	}
                }
            	// Reached when a message is set; the class then needs a public constructor taking
            	// one String.
            	if(null == t){
            	    @SuppressWarnings("rawtypes")
                    Constructor constructor =
            	  	           toCreate.getConstructor(String.class);
              	  	t = (T)constructor.newInstance(message);
            	}
                // Carries the code over to exceptions that can hold one, so NotFound sets 404.
                if (StatusCodeContainer.class.isAssignableFrom(toCreate) && statusCode != null) {
                    StatusCodeContainer.class.cast(t).setStatusCode(statusCode.asInt());
                }
            } catch (Exception e) {
            	Lazy.Log.unableToReconsituteException(e);
                t = (T)new PlatformRuntimeException(message);
            }
            // Attaches the marshalled trace text as the cause, because a rebuilt exception only
            // has the local stack.
            if (null != stackTrace) {
            	t.initCause(new PlatformRuntimeException("stack trace:\n" + stackTrace));
            }
            return t;
        }
    }

	public static PlatformExceptionInfoBuilder getBuilder () {
		return new PlatformExceptionInfoBuilder();
	}

	public PlatformExceptionInfo build () {
		return new PlatformExceptionInfoImpl();
	}

	/**
	 * Copies everything from one throwable; cause runs before the trace is stored, so the status
	 * code comes from the throwable's type or its own code.
	 */
	public PlatformExceptionInfoBuilder all (Throwable throwable) {
		message(throwable.getLocalizedMessage());
		exceptionClass(throwable.getClass().getName());
		cause(throwable);
        return stackTrace(throwable);
	}

	/**
	 * Maps the cause to a status code by the first matching rule and leaves the current code
	 * untouched when none matches, including for null. A StatusCodeContainer reporting a listed
	 * code wins, so 409 gives Conflict. An unlisted code such as 418 falls through to the type
	 * checks. Subclasses match as well, so any IllegalArgumentException subtype becomes
	 * BadRequest.
	 */
	public PlatformExceptionInfoBuilder cause (Throwable cause) {
		this.cause = cause;

		if (StatusCodeContainer.class.isInstance(cause)) {
			int scInt = StatusCodeContainer.class.cast(cause).getStatusCode();
			for (StatusCode sc : StatusCode.values()) {
				if (sc.asInt() == scInt) {
		            statusCode = sc;
		            return this;
				}
			}
		}

		if (PlatformRuntimeException.class.isInstance(cause)) {
            statusCode = StatusCode.InternalServerError;
            return this;
		}

        if (LoginException.class.isInstance(cause)) {
            statusCode = StatusCode.NotAuthorized;
            return this;
        }

        if (SecurityException.class.isInstance(cause)) {
            statusCode = StatusCode.Forbidden;
            return this;
        }

        if (GeneralSecurityException.class.isInstance(cause)) {
            statusCode = StatusCode.Forbidden;
            return this;
        }

        if (ResourceDoesNotExistException.class.isInstance(cause)) {
            statusCode = StatusCode.NotFound;
            return this;
        }

        if (ResourceAlreadyExistsException.class.isInstance(cause)) {
            statusCode = StatusCode.Conflict;
            return this;
        }

        if (IllegalArgumentException.class.isInstance(cause)) {
            statusCode = StatusCode.BadRequest;
            return this;
        }

        return this;
	}

	public PlatformExceptionInfoBuilder statusCode (StatusCode statusCode) {
		this.statusCode = statusCode;
		return this;
	}

	/**
	 * Sets both the code and a matching exception class for reconstitute, so 404 gives NotFound
	 * and ResourceDoesNotExistException. Only 400, 401, 403, 404 and 500 are accepted; 304 and 409
	 * throw like any other number.
	 */
	public PlatformExceptionInfoBuilder statusCode (int inCodeInt) {
		switch(inCodeInt) {
        case 400:   statusCode = StatusCode.BadRequest;
                    exceptionClass = IllegalArgumentException.class.getName();
                    break;
        case 401:   statusCode = StatusCode.NotAuthorized;
                    exceptionClass = LoginException.class.getName();
                    break;
        case 403:   statusCode = StatusCode.Forbidden;
                    exceptionClass = GeneralSecurityException.class.getName();
                    break;
        case 404:   statusCode = StatusCode.NotFound;
                    exceptionClass = ResourceDoesNotExistException.class.getName();
                    break;
        case 500:   statusCode = StatusCode.InternalServerError;
                    exceptionClass = PlatformRuntimeException.class.getName();
                    break;
        default:    throw new IllegalArgumentException("Unknown status code:"+inCodeInt);
		}
		return this;
	}

	public PlatformExceptionInfoBuilder message (String message) {
		this.message = message;
		return this;
	}

	public PlatformExceptionInfoBuilder stackTrace (String stackTrace) {
		this.stackTrace = stackTrace;
		return this;
	}

	/**
	 * Stores the throwable's printed trace as text, so the view returns it instead of printing the
	 * cause again.
	 */
	public PlatformExceptionInfoBuilder stackTrace (Throwable cause) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    cause.printStackTrace(pw);
	    return stackTrace(sw.toString());
	}

	/**
	 * Expects a constant name such as "NotFound", not "404"; valueOf throws
	 * IllegalArgumentException for an unknown name.
	 */
	public PlatformExceptionInfoBuilder statusCode (String statusCode) {
		this.statusCode=StatusCode.valueOf(StatusCode.class,statusCode);
		return this;
	}

	public PlatformExceptionInfoBuilder exceptionClass (String exceptionClass) {
		this.exceptionClass = exceptionClass;
		return this;
	}

}
