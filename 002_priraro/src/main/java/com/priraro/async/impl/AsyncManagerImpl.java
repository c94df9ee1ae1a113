package com.priraro.async.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.spi.AsyncManager;
import com.priraro.async.spi.AsyncManagerConfigPreferences;
import com.priraro.async.spi.AsyncOp;
import com.priraro.async.spi.AsyncOpWriteable;
import com.priraro.async.spi.AsyncRequest;
import com.priraro.async.spi.ConnectionManagerListener;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.async.spi.ResumableOperation;
import com.priraro.async.spi.Tuple;
import com.priraro.attributes.api.Data;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.concurrent.RunOnUiThread;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.ProviderServiceInstance;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.context.api.ContextService;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.controller.spi.Controller;
import com.priraro.core.api.Injector;
import com.priraro.core.api.PostConstruct;
import com.priraro.core.api.PreDestroy;
import com.priraro.core.api.Services;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.io.FileSystem;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The default implementation of the async manager.
 */
@Singleton
public class AsyncManagerImpl implements AsyncManager, PostConstruct, PreDestroy, ConnectionManagerListener {
    /**
     * Nested holder so the log messages are looked up only when LAZY is first touched, not when
     * this class loads.
     */
    public static class LAZY {
        public static final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }
    /** The name of the executor service - for any worker threads spawned. */
    static final String EXEC_SERVICE_NAME = "AsyncManager";

    /**
     * 1 * 60 * 1000 = 60000 ms, used as both the reaper's initial delay and the gap between its
     * runs.
     */
    public static final long REAPER_DELAY_MILLIS = 1 * 60 * 1000;   // Check for work every minute.

    /** The reference to the injected service. */
    private final Reference<Services> services;

    /** The injected RunOnUiThread */
    private final RunOnUiThread uiThreadExec;

    /** The executor service for the default queues. */
    private final ScheduledExecutorService defaultQueueWorkerEs;
    /** The executor service for the non-default queues. */
    private final ScheduledExecutorService nonDefaultQueueWorkerEs;
    /** The executor service for the reaper thread. Note: this can be null! */
    private final ScheduledExecutorService es;

    /** The controller playback. */
    private final Playback playback;

    /** The injected context service. */
    private final ContextService ctxSvc;

    /** The injected HTIS. */
    private final Reference<FileSystem> fs;

    /** The injected marshaller manager. */
    private final MarshallerManager omm;

    /** A marshaller for the controller arguments entity. */
    private final Marshaller<ControllerParametersEntity> marshaller;

    /** The file cache. */
    private final Reference<FileCache> fc;

    /** Hasher for coming up with HTIS cache file paths for controller arguments. */
    private final Hasher hasher;

    /** The connection manager. */
    private final ConnectionManager connMgr;

    /** The persister for transient (in-memory) async ops. Will never be null. */
    private final MobileAsyncPersister transientPersister;
    /** The persister for durable (storage-backed) async ops. Can be null. */
    private final MobileAsyncPersister durablePersister;

    /** The providers registry. */
    private final ConfiguredProviders cfgProviders;

    /** The configurations. */
    private final List<Reference<AsyncManagerConfigPreferences>> configs;

    /** A queue name (index) to different queue handlers. */
    private final ConcurrentHashMap<String, QueueHandler> queues = new ConcurrentHashMap<String, QueueHandler>();

    /** The reaper worker that looks for timed out async ops. */
    private Future<?> reaperWorker;

    /** Stamped during run. */
    private transient boolean ready;

    /**
     * Create an instance of the async manager.
     *
     * @param services          the platform services; required to be non-null
     * @param uiThreadExec      the ui thread executor; can be null
     * @param defaultQueueEs    the default queue worker executor service; note: required to be non-null
     * @param nonDefaultQueueEs the non-default queue worker executor service; note: required to be non-null
     * @param reaperEs          the reaper thread executor service; note: can be null for some runtime profiles
     * @param playback          used to capture which controller ops have been requested
     * @param fs                the HTIS file system (if used to persist invocation parameters for controllers)
     * @param omm               the object marshaller manager
     * @param fc                the file cache; used w/controller parameter capture
     * @param ctxSvc            the injected context service
     * @param transientPersister the transient in-memory async ops persister; never null!
     * @param durablePersister  the persister for durable async ops
     * @param hasher            used to generate cache keys for controller arguments
     * @param connMgr           the connection manager
     * @param cfgProviders      the configuration registry; never <code>null</code>
     * @param configs           the configurations; never <code>null</code>
     */
    @Inject
    public AsyncManagerImpl(Reference<Services> services,
                            @Optional RunOnUiThread uiThreadExec,
                            @NamedAlias({"multi", ""}) ScheduledExecutorService defaultQueueEs,
                            @NamedAlias({EXEC_SERVICE_NAME, "scheduled", ""}) ScheduledExecutorService nonDefaultQueueEs,
                            @Optional @NamedAlias({EXEC_SERVICE_NAME, "scheduled", ""}) ScheduledExecutorService reaperEs,
                            Playback playback,
                            Reference<FileSystem> fs,
                            MarshallerManager omm,
                            Reference<FileCache> fc,
                            ContextService ctxSvc,
                            @NamedAlias("in-memory") MobileAsyncPersister transientPersister,
                            @Optional @NamedAlias("durable") MobileAsyncPersister durablePersister,
                            Hasher hasher,
                            @Optional ConnectionManager connMgr,
                            ConfiguredProviders cfgProviders,
                            List<Reference<AsyncManagerConfigPreferences>> configs) {
        this.services = services;
        this.uiThreadExec = uiThreadExec;
        this.defaultQueueWorkerEs = defaultQueueEs;
        this.nonDefaultQueueWorkerEs = nonDefaultQueueEs;
        this.es = reaperEs;
        this.playback = playback;
        this.fs = fs;
        this.omm = omm;
        // Resolved once here and shared by every recorder and queue handler this manager creates.
        this.marshaller = omm.getMarshaller(ControllerParametersEntity.class, null);
        this.fc = fc;
        this.ctxSvc = ctxSvc;
        this.hasher = hasher;
        this.connMgr = connMgr;

        this.transientPersister = transientPersister;
        this.durablePersister = durablePersister;
        // The two persisters must be distinct objects; with no durable persister this holds
        // because the transient one is non-null. Checked only when assertions are enabled.
        assert transientPersister != durablePersister;
        this.cfgProviders = cfgProviders;
        // Copied so that getConfig can append and clearAllConfigurations can clear without
        // touching the caller's list.
        this.configs = new CopyOnWriteArrayList<Reference<AsyncManagerConfigPreferences>>(configs);
    }

    @Override
    public <T extends Controller> AsyncRequest prepareAndEnqueue(Class<T> controllerClass, AsyncManager.Preparer<T> preparer) {
        return prepareAndEnqueue(controllerClass, preparer, null);
    }

    @Override
    public <T extends Controller> AsyncRequest prepareAndEnqueue(Class<T> controllerClass, AsyncManager.Preparer<T> preparer, AsyncManager.Options options) {
        // Options must come from createOptions, because enqueue casts them to OptionsImpl; null
        // options mean defaults.
        if (null == controllerClass || null == preparer || (null != options && !OptionsImpl.class.isInstance(options))) {
            throw new IllegalArgumentException();
        }
        // The recorder has no name. The preparer's call on the proxy is what gets captured and
        // enqueued.
        RecorderImpl<T> recorder = new RecorderImpl<T>(controllerClass, null, marshaller, fc);
        preparer.prepare(recorder.createProxy());
        return enqueue(recorder, options);
    }

    @Override
    public <T extends Controller> T prepare(Class<T> controllerClass) {
        return prepare(controllerClass, null);
    }

    @Override
    public <T extends Controller> T prepare(Class<T> controllerClass, String name) {
        RecorderImpl<T> recorder = new RecorderImpl<T>(controllerClass, name, marshaller, fc);
        // Calls on the returned proxy are recorded, not executed. The proxy is later accepted by
        // enqueue(T) because it is a Recorder.
        return recorder.createProxy();
    }

    @Override
    public <V, T extends ResumableOperation<V>> T prepareLocalResumableOperation(Class<T> op) {
        final Injector injector = services.get().lookupFirst(Injector.class);
        // Builds a fresh injected instance of the operation class on each call.
        final Object component = injector.inject(null, null, op);
        return (T) component;
    }

    @Override
    public <T extends Controller> AsyncRequest enqueue(T controller) {
        return enqueue(controller, null);
    }

    @Override
    public <T extends Controller> AsyncRequest enqueue(T controller, AsyncManager.Options options) {
        // Only proxies returned by prepare are accepted; a plain controller instance is rejected.
        if (!Recorder.class.isInstance(controller)) {
            throw new IllegalArgumentException("controller: " + controller);
        }
        final Recorder recorder = Recorder.class.cast(controller);
        return enqueue(recorder, options);
    }

    // This is protected so that internally, we can use the recorder directly.
    protected AsyncRequest enqueue(Recorder recorder, AsyncManager.Options options) {
        if (null == options) {
            // Create the default options.
            options = new OptionsImpl();
        }
        final OptionsImpl opts = OptionsImpl.class.cast(options);

        final String queueName = opts.getQueueName();
        assert null != queueName : "queue name is required to be non-null";

        try {
            // Capture failures surface as PlatformException and are rethrown unchecked below.
            final Tuple<String, Data, Data, String> request = recorder.getInvokedMethodArgsAndArgTypes();

            // Creates and starts the handler on first use of this queue name; ensureQueue returns
            // null for a null name.
            final QueueHandler handler = ensureQueue(queueName);

            // Create the request and enqueue it.
            AsyncRequest req = handler.enqueue(request, opts);
            assert null != req;
            return req;
        } catch (PlatformException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    @Override
    public <V, T extends ResumableOperation<V>> AsyncRequest enqueue(T op, AsyncManager.Options options) {
        if (null == options) {
            // Create the default options.
            options = new OptionsImpl();
        }
        final OptionsImpl opts = OptionsImpl.class.cast(options);

        final String queueName = opts.getQueueName();
        assert null != queueName : "queue name is required to be non-null";

        final QueueHandler handler = ensureQueue(queueName);

        // Create the request and enqueue it.
        AsyncRequest req = handler.enqueue(op, opts);
        assert null != req;
        return req;
    }

    @Override
    public <V, T extends ResumableOperation<V>> AsyncRequest enqueue(T op) {
        return enqueue(op, null);
    }

    @Override
    public AsyncManagerConfigPreferences getConfig(String queueName) {
        ProviderConfiguration<AsyncManagerConfigPreferencesConfigBean> def = null;

        // The first config whose queue name matches wins. The "no-queue" bean is only used when
        // nothing matches.
        for (Reference<AsyncManagerConfigPreferences> ref : configs) {
            AsyncManagerConfigPreferences cfg = ref.get();
            if (PicoUtils.eq("no-queue", cfg.getQueueName())) {
                // This is the default (no-queue) configuration; capture the config bean.
                def = AsyncManagerConfigPreferencesImpl.class.cast(cfg).getConfig();
            }
            if (PicoUtils.eq(queueName, cfg.getQueueName())) {
                return cfg;
            }
        }

        // If we reach here, then there is no configuration for this queue name. Let's create one.

        // Create the default config bean.
        final AsyncManagerConfigPreferencesConfigBean defCfg;
        // Unconfigured queues inherit the "no-queue" settings when that configuration exists.
        if (null == def) {
            // The no-queue configuration doesn't exist; create a pristine, default bean.
            defCfg = new AsyncManagerConfigPreferencesImpl.DefaultConfigBean();
        } else {
            // Create a default configuration from the "no-queue" bean.
            defCfg = new AsyncManagerConfigPreferencesImpl.DefaultConfigBean(def.getConfigBean());
        }
        // Register a provider configuration.
        ProviderConfiguration<AsyncManagerConfigPreferencesConfigBean> pc;
        try {
            // One provider configuration of this type is registered per queue name, with the
            // derived bean as its default.
            pc = cfgProviders.createProviderConfiguration("AsyncManagerConfigPreferencesConfig", queueName, defCfg, AsyncManagerConfigPreferencesConfigBean.class);
        } catch (Exception e) {
            // Creation failed; fall back to an existing configuration.
            final List<ProviderConfiguration<AsyncManagerConfigPreferencesConfigBean>> list = cfgProviders.getConfigurations("AsyncManagerConfigPreferencesConfig", AsyncManagerConfigPreferencesConfigBean.class);
            // The fallback takes the first registered configuration of this type, which may belong
            // to another queue.
            pc = list.get(0);
        }

        // At this point, pc is a non-null provider configuration.
        try {
            // The first returned Reference of the preferences type is remembered, so the next
            // lookup for this queue matches in the loop above.
            final List<?> res = cfgProviders.addConfiguration(pc, true);
            for (Object s : res) {
                if (Reference.class.isInstance(s)) {
                    Reference<AsyncManagerConfigPreferences> ref = Reference.class.cast(s);
                    if (AsyncManagerConfigPreferences.class.isAssignableFrom(ref.getType())) {
                        configs.add(ref);
                        return ref.get();
                    }
                }
            }
        } catch (Exception e) {
            // Guess the configuration didn't take.
            LAZY.LOG.swallowing(e);
            e.printStackTrace();
        }

        // Previous attempts to add the configuration failed; see if the service instance was created.
        List<ProviderServiceInstance<?>> current = cfgProviders.getConfiguredBy(pc);
        // Last resort: the instance configured by pc, or null if none was created.
        return current.isEmpty() ? null : (AsyncManagerConfigPreferences) current.get(0).getServiceInstance();
    }

    @Override
    public void clearAllConfigurations() {
        for (Reference<AsyncManagerConfigPreferences> ref : configs) {
            // Assumes every entry was built as AsyncManagerConfigPreferencesImpl.
            AsyncManagerConfigPreferencesImpl cfg = (AsyncManagerConfigPreferencesImpl) ref.get();
            try {
                // A failed removal is logged per queue and the loop continues. configs is cleared
                // either way.
                cfgProviders.getPersister().remove(cfg.getConfig());
            } catch (IOException e) {
                LAZY.LOG.unableToClearConfiguration(cfg.getQueueName(), e);
            }
        }
        configs.clear();
    }

    @Override
    public Options createOptions() {
        return new OptionsImpl();
    }

    // Looks at all queues for requests.
    @Override
    public Collection<AsyncRequest> getAllPendingRequests() {
        // Waits at most about a second for run to finish before reading the queues.
        waitForReady();

        List<AsyncRequest> result = new ArrayList<AsyncRequest>();
        for (Map.Entry<String, QueueHandler> e : queues.entrySet()) {
            result.addAll(e.getValue().getAllPendingRequests());
        }

        // A read-only snapshot; requests enqueued afterwards are not reflected.
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<AsyncRequest> getAllPendingRequests(String queueName) {
        waitForReady();

        final QueueHandler handler = queues.get(queueName);
        if (null == handler) {
            return Collections.emptyList();
        }
        return handler.getAllPendingRequests();
    }

    @Override
    public AsyncRequestImpl getRequest(String id) {
        waitForReady();

        // This method looks through all the queues we know about and checks for the request.
        AsyncRequestImpl req = null;
        // Stops at the first queue that knows the id.
        for (Map.Entry<String, QueueHandler> e : queues.entrySet()) {
            req = e.getValue().getRequest(id);
            if (null != req) {
                break;
            }
        }

        // We don't have it in memory... attempt to load it from storage.
        if (null == req) {
            // Memory first, then the transient persister, then the durable one; a null persister
            // is skipped.
            req = getRequest(transientPersister, id);
            if (null == req) {
                req = getRequest(durablePersister, id);
            }
        }

        return req;
    }

    protected AsyncRequestImpl getRequest(MobileAsyncPersister persister, String id) {
        if (null != persister) {
            AsyncOp op = persister.getAsyncOp(id);
            if (null != op) {
                return AsyncRequestImpl.createResult(services, ctxSvc, uiThreadExec, playback, op);
            }
        }
        return null;
    }

    @Override
    public <T> Future<T> getFutureResult(String id) {
        // Null here means the request is unknown or has timed out.
        Future<T> f = getFutureResult(getRequest(id));
        if (null == f) {
            // The request is no longer in memory... let's see if persistence knows anything.
            AsyncOp op = transientPersister.getAsyncOp(id);
            // The durable store is consulted only when the transient one has nothing and a durable
            // persister exists.
            op = null == op && null != durablePersister ? durablePersister.getAsyncOp(id) : op;
            if (null != op) {
                // Get AsyncRequest's future from the op!
                f = toFuture(op);
            } // else, yes, we have no idea what this is.
        }
        return f;
    }

    /**
     * Obtain a future from an async op that is suitable for resuming work.
     *
     * @param op    the async op; required to be non-null
     * @param <T>   the result type
     * @return  the future, or <code>null</code> if the operation is not yet completed, expired, or timed out
     */
    protected <T> Future<T> toFuture(AsyncOp op) {
        // An op with no completion time may still be running. Its queue is started so a worker
        // picks it up, and the caller gets null for now.
        if (null == op.getCompletionTime()) {
            // Note: this operation is conceivably underway. We need to play it safe.
            // Ensure the queue is properly configured, hence a worker is handling the op.
            final String queueName = op.getQueueName();
            ensureQueue(queueName);
            return null;
        } else if (AsyncRequestImpl.isExpired(op) || AsyncRequestImpl.isTimedOut(op)) {
            return null;
        }

        AsyncRequestImpl f = AsyncRequestImpl.createResult(services, ctxSvc, uiThreadExec, playback, op);
        return (Future<T>) f;
    }

    @Override
    public <T> Future<T> getFutureResult(AsyncRequest request) {
        if (null == request) {
            return null;
        }
        // A request that exists but has timed out still yields null. The cast requires an
        // AsyncRequestImpl.
        if (AsyncRequestImpl.class.cast(request).isTimedOut()) {
            return null;
        }
        return (Future<T>) request;
    }

    @Override
    public void cancelAllPendingRequests() {
        waitForReady();

        for (QueueHandler handler : queues.values()) {
            handler.reset();
        }
    }

    @Override
    public void cancelAllPendingRequests(String queueName) {
        waitForReady();

        QueueHandler handler = queues.get(queueName);
        if (null != handler) {
            handler.reset();
        }
    }

    @Override
    public void clearCache() {
        waitForReady();

        if (null != durablePersister) {
            try {
                // A durable failure is logged so that the transient cache is still cleared below.
                durablePersister.clearCompletedOps(null); // clear all queues
            } catch (Exception e) {
                LAZY.LOG.unableToClearCache(e);
            }
        }
        transientPersister.clearCompletedOps(null);
    }

    @Override
    public void reset() {
        // The order matters: pending work is cancelled first, then completed ops and
        // configurations are dropped, then handlers are closed. A later enqueue recreates a
        // handler with a fresh config through ensureQueue.
        waitForReady(); // ensure we're ready before closing the queues

        cancelAllPendingRequests();
        clearCache();
        clearAllConfigurations();

        // Close all queues.
        for (QueueHandler handler : queues.values()) {
            handler.close();
        }
        queues.clear();
    }

    /**
     * Starts the async manager; delegates to {@link #postConstruct()}.
     */
    public synchronized void postStarted() {
        postConstruct();
    }

    /**
     * Starts the queue workers and, when a reaper executor and a durable persister are available, the eviction reaper.
     */
    @Override
    public synchronized void postConstruct() {
        LAZY.LOG.starting();
        // With no reaper executor, run executes on this thread, so ready is true on return.
        // Otherwise run is handed to es. Because run and this method lock the same monitor, run
        // starts only after this method returns; callers meanwhile block in waitForReady.
        if (null == es) {
            // No executor; set up the queues now.
            run();
        } else {
            // Put another worker on the queue.
            es.execute(this);
        }

        // Start the reaper.
        if (null != es //
            && null != durablePersister) { // don't need reaper unless there is a durable persister
            // Guards against scheduling a second reaper when postConstruct is reached again, for
            // example through postStarted.
            if (null == reaperWorker) {
                // Fixed delay, not fixed rate: each run starts 60 s after the previous one ends,
                // so eviction runs never overlap.
                reaperWorker = es.scheduleWithFixedDelay(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 runEviction();
                                                             }
                                                         },
                                                         REAPER_DELAY_MILLIS, // the initial delay //
                                                         REAPER_DELAY_MILLIS, // the delay between repeated executions
                                                         TimeUnit.MILLISECONDS);
            }
        } else {
            // No... this *is not* a fatal error.
            LAZY.LOG.unableToSpawnRepear();
        }
        LAZY.LOG.started();
    }

    @Override
    public synchronized void preDestroy() {
        if (null != reaperWorker) {
            // true interrupts an eviction that is in progress.
            reaperWorker.cancel(true);
            reaperWorker = null;
        }
        // Later calls that check ready will wait again until run completes.
        ready = false;
    }

    /**
     * Ensures a queue handler for every known queue and for every queue that has open tasks in storage,
     * then marks the manager as ready.
     */
    @Override
    public synchronized void run() {
        LAZY.LOG.running(this);

        // ensure all known queues are handled
        for (String queueName : queues.keySet()) {
            ensureQueue(queueName);
        }

        // Start the workers up - by pre-loading what's in storage.
        // NOTE: "pre-loading" in this context only means starting up workers for the queues that have work.
        Set<String> openQueues = transientPersister.getQueueNamesHavingOpenTasks();
        for (String queueName : openQueues) {
            ensureQueue(queueName);
        }
        if (null != durablePersister) {
            try {
                openQueues = durablePersister.getQueueNamesHavingOpenTasks();
                for (String queueName : openQueues) {
                    ensureQueue(queueName);
                }
            } catch (Exception e) {
                LAZY.LOG.unableToPreLoadWorkFromStorage("<all open queues>", e);
            }
        }

        ready = true;
        // Wakes threads blocked in waitForReady.
        notifyAll();
    }

    /**
     * Use to ensure that we have all our state and queues identified before handling run-time requests.
     */
    public void waitForReady() {
        // Checked once without the lock and again under it, so the common ready case takes no
        // lock.
        if (!ready) {
            // Wait a bit for things to load.
            synchronized (this) {
                if (!ready) {
                    try {
                        // Returns on notifyAll from run or after 1000 ms, whichever comes first,
                        // even if still not ready.
                        wait(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is rethrown only if the manager is still not ready.
                        if (!ready) {
                            throw new PlatformRuntimeException(e); // bah, we'll stop here.
                        }
                    }
                }
            }
        }
    }

    /**
     * Run the eviction reaper for the persisted operations. This removes operations that are expired and
     * for which the request is unknown or the result has timed out.
     *
     * @return the number of evicted persisted entries
     */
    public synchronized int runEviction() {
        // we cannot run the eviction reaper until the async manager is ready
        waitForReady();

        LAZY.LOG.evictionReaperStarted();
        int count = 0;
        if (null != durablePersister) {
            count = runEviction(durablePersister);
        }
        // Now, the transient persister, which is in memory, but still holds closed ops.
        if (null != transientPersister) {
            count += runEviction(transientPersister);
        }
        LAZY.LOG.evictionReaperFinished();
        return count;
    }

    /**
     * The worker to reap stale and closed persisted operations.
     *
     * @param persister the persister to reap
     * @return the number of evicted entries
     */
    protected int runEviction(MobileAsyncPersister persister) {
        int count = 0;
        try {
            // Only ops selected by this filter are considered for eviction.
            final IterableResource<AsyncOp> iter = persister.getAllAsyncOps(null,
                                                                            "magnet-controller-playback",
                                                                            null,
                                                                            null,
                                                                            false);
            try {
                for (AsyncOp op : iter) {
                    // Looks in memory first and then in both persisters.
                    AsyncRequestImpl req = getRequest(op.getCorrelationId());
                    // An op is evicted only once expired, and then only if its request is unknown or
                    // its result timed out. Unexpired ops are always kept.
                    if ((null == req || req.isResultTimedOut()) //
                        && AsyncRequestImpl.isExpired(op)) { // the request is expired... (else drop through and ignore it)
                        // Assumes the persister hands back writeable ops.
                        AsyncRequestImpl.evict(persister, AsyncOpWriteable.class.cast(op));
                        ++count;
                    } // else - don't yet reap this guy.
                }
            } finally {
                iter.close();
            }
        } catch (Throwable t) {
            // Everything is caught because an exception escaping a scheduleWithFixedDelay task
            // cancels all its later runs.
            LAZY.LOG.swallowing(t);  // yeah, really wipe-out all problems! Reaper has to live.
            t.printStackTrace();
        }
        return count;
    }

    /**
     * Ensure that a queue is enqueued and running.
     *
     * @param queueName the queue name
     * @return  the queue handler, or null if the queue name is null
     */
    protected QueueHandler ensureQueue(final String queueName) {
        if (null != queueName) {
            QueueHandler handler = queues.get(queueName);
            if (null == handler) {
                // May register and persist a new configuration for this queue name.
                final AsyncManagerConfigPreferences config = getConfig(queueName);
                // Select the appropriate executor service.
                final ScheduledExecutorService es;
                // Default queues run on the "multi" executor; every other queue runs on the
                // scheduled executor.
                if (QueueHandler.isDefaultQueue(queueName)) {
                    // Use the default queue's worker ES.
                    LAZY.LOG.usingExecutorOnQueue(defaultQueueWorkerEs, queueName);
                    es = defaultQueueWorkerEs;
                } else {
                    // Use the non-default queue's worker ES.
                    LAZY.LOG.usingExecutorOnQueue(nonDefaultQueueWorkerEs, queueName);
                    es = nonDefaultQueueWorkerEs;
                }

                handler = QueueHandler.create(queueName,
                                              es,
                                              services,
                                              uiThreadExec,
                                              playback,
                                              fs,
                                              omm,
                                              marshaller,
                                              fc,
                                              ctxSvc,
                                              hasher,
                                              connMgr,
                                              config,
                                              transientPersister,
                                              durablePersister);
                assert null != handler;
                // When two threads race to create a queue, putIfAbsent keeps the first handler
                // stored under the name.
                Object prev = queues.putIfAbsent(queueName, handler);
                if (null != prev) {
                    // worker already set... go ahead and kick it off again (keep in mind, read/write of handler can race)
                    handler = (QueueHandler) prev;
                    handler.scheduleLoop();
                }
            } else {
                // Always ensure that our attempt to get the queue is lazy enough to get the work, but will only do it if needed.
                handler.scheduleLoop();
            }
            return handler;
        } // else - a null queue name is a big giant problem.

        // A null name is logged, and the caller receives null.
        LAZY.LOG.internalError("queue name should not be null");
        return null;
    }

    @Override
    public void onConnectionEvent(ConnectionManager manager) {
        LAZY.LOG.onConnectionEvent(manager.isOnline());
        // Going offline is ignored. Coming online rescans storage and restarts loops, but only
        // once some queue exists.
        if (null != queues && !queues.isEmpty()) {
            if (manager.isOnline()) {
                // Whoa - we're back online - better wake some workers up!
                run();
            } // else, no, we are not back online... just ignore
        }
    }
}//-- end of class
