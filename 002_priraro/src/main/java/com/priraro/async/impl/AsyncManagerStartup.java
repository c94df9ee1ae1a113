package com.priraro.async.impl;

import com.priraro.async.spi.AsyncOp;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.common.api.Reference;
import com.priraro.core.api.PostStarted;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is here to boot up the async manager on start up. The service is obtained only if there is
 * work in permanent storage, which is presumably still unresolved from prior runs.
 */
@Singleton
public class AsyncManagerStartup implements PostStarted {
    /** The persister for persisted (durable) ops. Can be <code>null</code>. */
    @Inject
    @Optional
    @NamedAlias("durable")
    private Reference<MobileAsyncPersister> durablePersister;

    /** The reference to the async manager to use. */
    @Inject
    private Reference<AsyncManagerImpl> asyncManager;

    /**
     * This method is called once the platform has started.
     * <p/>
     * What we'll do here is a lazy initialize: we'll just check whether there are operations in persistent storage and,
     * if so, obtain the async manager. If there are no operations in persistent storage, then there is no need to set
     * up the async manager.
     */
    @Override
    public void postStarted() {
        // With no durable persister configured, the manager is not created here at all.
        if (null != durablePersister) {
            try {
                MobileAsyncPersister persister = durablePersister.get();
                if (null != persister) {
                    // One stored op is enough to decide; this does not read the whole store.
                    AsyncOp op = persister.getAllAsyncOps().firstResult(false);
                    if (null != op) {
                        // The instance is not used further; the assert only confirms the lookup
                        // succeeded.
                        AsyncManagerImpl service = asyncManager.get();
                        assert null != service;
                        // Obtaining the service is the implicit action that starts it.
                    } // else, empty persister
                } // else, nothing is available
            } catch (Exception e) {
                // Any failure is logged and swallowed so platform startup continues.
                AsyncManagerImpl.LAZY.LOG.unableToStart(e);
            }
        }
    }
}//-- end of class
