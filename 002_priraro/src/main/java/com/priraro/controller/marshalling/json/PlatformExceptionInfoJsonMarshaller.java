/*
 * Writes exception details to a flat JSON object: the status code, the message, the exception
 * class and, optionally, the stack trace. It also reads such an object back through a builder. The
 * status is written twice, as a number and as text, and read restores it from the text field only.
 * Whether the stack trace is written is decided on each write by isPropagateStackTraces. That
 * method checks the injected configuration first and then, when a context service is present, a
 * flag in the current context.
 */
package com.priraro.controller.marshalling.json;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;
import com.priraro.controller.marshalling.PlatformExceptionInfo;
import com.priraro.controller.marshalling.PlatformExceptionInfoBuilder;
import com.priraro.controller.marshalling.PlatformExceptionInfoConfig;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.model.marshall.json.AbstractJsonMarshaller;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.MarshallingException;
import com.priraro.spi.PlatformProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

@ConfiguredBy(value=PlatformExceptionInfoConfig.class, defaultConfig=PlatformExceptionInfoConfig.DefaultConfigBean.class)
@SupportedTargets(PlatformExceptionInfo.class)
@NamedAlias({"json","application/json"})
public class PlatformExceptionInfoJsonMarshaller extends AbstractJsonMarshaller<PlatformExceptionInfo>
implements PlatformProvider
{

    private final static String STATUS_CODE_TAG = "statusCode";
    private final static String STATUS_CODE_TEXT_TAG = "statusCodeText";
    private final static String MESSAGE_TAG = "message";
    private final static String EXCEPTION_CLASS_TAG = "exceptionClass";
    private final static String STACK_TRACE_TAG = "stackTrace";

    // Set once by the constructor and read on every write to check the static stack-trace setting.
    private PlatformExceptionInfoConfig config;
    // The injection is optional, so this can stay null; isPropagateStackTraces checks for null
    // before using it.
    @Inject
    @Optional
    private ContextService ctxSvc;
    
    
    @Inject
    public PlatformExceptionInfoJsonMarshaller(PlatformExceptionInfoConfig config)
    {
        this.config = config;
    }
    
    
    @Override
    public void write(PlatformExceptionInfo exceptionInfo, OutputStream stream, String context)
    {
        JsonEventWriter w = getJsonEventWriter(stream);

        try {
            w.startDocument();

            // The numeric code is there for consumers of the JSON; read skips it and restores the
            // status from the text field written next.
            w.writeField(STATUS_CODE_TAG, exceptionInfo.getStatusCode().asInt());
            w.writeField(STATUS_CODE_TEXT_TAG, exceptionInfo.getStatusCode());
            
            String message = exceptionInfo.getMessage();
            // A null message produces no field, so read leaves the builder's message unset.
            if (null != message) {
                w.writeField(MESSAGE_TAG, message);
            }
            
            w.writeField(EXCEPTION_CLASS_TAG, exceptionInfo.getExceptionClassName());
            
            // The check runs at write time, so the same exception info can be written with or
            // without its trace depending on the config and the current context.
            if (isPropagateStackTraces()) {
                w.writeField(STACK_TRACE_TAG, exceptionInfo.getStackTrace());
            }
            
            w.finishDocument();
        } catch (MarshallingException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    protected boolean isPropagateStackTraces()
    {
        // Fast answer - check static config
        if (config.isPropagateStackTraces()) {
            return true;
        }
        
        // Without a context service, or without a current context, the answer is false.
        if ( null != ctxSvc ) {
            Context ctx = ctxSvc.getCurrentContext();
            if ( null != ctx ) {
                Object val = ctx.getFirstAttribute(Context.Type.TRANSIENT, "_forceStackTrace");
                // Only a Boolean attribute that is true forces the trace; a missing value, or a
                // value of another type such as the string "true", gives false.
                return Boolean.class.isInstance(val) && Boolean.class.cast(val);
            }
        }
        
        return false;
    }
    
    @Override
    public PlatformExceptionInfo read(Class<?> type, InputStream stream, String mediaType)
            throws IOException
    {
        JsonEventReader parser = getJsonEventReader(stream);
        PlatformExceptionInfoBuilder result = PlatformExceptionInfoBuilder.getBuilder();
        try {
            parser.consumeStart();
            // token 2: end of object
            while (parser.getTokenType() != 2) {
                // Each name read here must be followed by consuming its content, or the loop would
                // not advance toward the end-of-object token.
                String parameterName = parser.getAttributeName();
                
                if (STATUS_CODE_TAG.equals(parameterName)) {
                    // The numeric code's content is consumed only so that the parser moves past
                    // this field.
                    parser.getAttributeContent();
                    
                } else if (STATUS_CODE_TEXT_TAG.equals(parameterName)) {
                    result.statusCode(parser.getAttributeContent());
                    
                } else if (MESSAGE_TAG.equals(parameterName)) {
                    result.message(parser.getAttributeContent());
                    
                } else if (EXCEPTION_CLASS_TAG.equals(parameterName)) {
                    result.exceptionClass(parser.getAttributeContent());
                    
                } else if (STACK_TRACE_TAG.equals(parameterName)) {
                    result.stackTrace(parser.getAttributeContent());
                }
            }
            parser.consumeEnd();
        } catch (MarshallingException me) {
            // Parse failures are rethrown as IOException, while write turns marshalling failures
            // into PlatformRuntimeException.
            throw new IOException(me);
        }
        return result.build();
    }

    @Override
    public String getVersion()
    {
        return "2.2.1";
    }

}
