/*
 * An interceptor on the async persister that keeps the file cache in step with it. The wrapped
 * call always proceeds first. After that, a reset clears the whole async-controllers tag, and a
 * deleteAsyncOp removes the entry keyed by its first argument. Nothing happens when no file cache
 * is available or it is not ready. The wrapped call's result is returned unchanged.
 */
package com.priraro.async.file.spi.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.Optional;
import com.priraro.spi.InterceptorInvocationContext;
import com.priraro.spi.ServiceInterceptor;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@SupportedTargets({MobileAsyncPersister.class})
public class MobileAsyncPersisterInterceptor implements ServiceInterceptor<MobileAsyncPersister> {

    public static final String FILE_CACHE_TAG = "async-controllers";

    @Inject @Optional
    private Reference<FileCache> fc;

    private final String method_deleteAsyncOp;
    private final String method_reset;

    // Method names are looked up by reflection, so a renamed or removed persister method fails
    // here at construction, wrapped in a runtime exception.
    public MobileAsyncPersisterInterceptor() {
        try {
            method_deleteAsyncOp = MobileAsyncPersister.class.getDeclaredMethod("deleteAsyncOp", new Class[]{ String.class }).getName();
            method_reset = MobileAsyncPersister.class.getDeclaredMethod("reset").getName();
        } catch (NoSuchMethodException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    @Override
    public Object intercept(InterceptorInvocationContext<MobileAsyncPersister> ctx) throws Throwable {
        ctx.proceed();

        if (ctx.getMethod().getName().equals(method_reset)) {
            final FileCache fc = this.fc.get();
            if (null!=fc && fc.isReady()) {
                fc.clear(FILE_CACHE_TAG);
            }
        }
        else if (ctx.getMethod().getName().equals(method_deleteAsyncOp)) {
            final FileCache fc = this.fc.get();
            if (null!=fc && fc.isReady()) {
                String key = (String)ctx.getParameters()[0];
                // A null payload tells the provider to delete both the data file and the sidecar
                // file for this key.
                fc.put(FILE_CACHE_TAG, key, null);
            }
        }

        return ctx.getResultEvent().getResult();
    }

    @Override
    public Set<Class<?>> getSupportedTargets() {
        return null;
    }

    @Override
    public String getVersion() {
        return "2.2.1";
    }

}
