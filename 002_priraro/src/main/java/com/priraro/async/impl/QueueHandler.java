/*
 * Keeps a first-in-first-out queue of asynchronous requests for one named queue and drives them
 * with a loop task on a scheduled executor. A submitted method-call tuple or ResumableOperation
 * becomes an AsyncOpWriteable carrying timeouts, constraint and listener class names and
 * conversation context. It may be stored first, is wrapped in an AsyncRequestImpl, and is then
 * failed at once, run on the caller's thread or queued. The loop walks the queue in order,
 * evicting timed-out or cancelled requests, checking constraints, the cache and connectivity, and
 * running the rest in a fresh Context. create() reloads stored operations before returning;
 * reset() and close() drain the queue.
 */
package com.priraro.async.impl;

import com.priraro.async.Call;
import com.priraro.async.Constraint;
import com.priraro.async.StateListener;
import com.priraro.async.file.FileCache;
import com.priraro.async.spi.AsyncManager;
import com.priraro.async.spi.AsyncManagerConfigPreferences;
import com.priraro.async.spi.AsyncOp;
import com.priraro.async.spi.AsyncOpWriteable;
import com.priraro.async.spi.AsyncRequest;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.async.spi.ResumableOperation;
import com.priraro.async.spi.Tuple;
import com.priraro.attributes.api.Data;
import com.priraro.common.PicoUtils;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.common.api.Resetable;
import com.priraro.concurrent.RunOnUiThread;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.core.api.Services;
import com.priraro.io.FileSystem;
import com.priraro.model.api.common.EntityFactory;
import com.priraro.model.impl.attributes.StringData;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.serialization.SerializableComponent;
import com.priraro.sysprop.SysProp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QueueHandler implements Resetable {
	public static final String DEBUG_IMMEDIATE_TAG = "AsyncManagerDebug.immediate";
	public static final String DEBUG_IMMEDIATE_LOOP_TAG = DEBUG_IMMEDIATE_TAG + ".loop";
	/**
	 * Both debug flags are read from system properties once, when the class loads, and stay public
	 * and mutable; DEBUG_IMMEDIATE makes internalEnqueue run requests on the calling thread, and
	 * DEBUG_IMMEDIATE_LOOP makes scheduleLoop run the loop task on the calling thread instead of
	 * the executor.
	 */
	public static boolean DEBUG_IMMEDIATE = SysProp.isSet(DEBUG_IMMEDIATE_TAG, false);
	public static boolean DEBUG_IMMEDIATE_LOOP = SysProp.isSet(DEBUG_IMMEDIATE_LOOP_TAG, false);

	/**
	 * Delay before the loop is tried again after a pass that handled nothing, or after the loop
	 * threw; a request held back by a constraint or a lost connection is retried about 60 s later,
	 * unless an enqueue onto an empty queue starts the loop sooner.
	 */
	private static final int PAUSE_LOOP_SECS = 60;

	private final String queueName;
	private final boolean skipConstrainedJobs;

	private final ScheduledExecutorService es;
	/**
	 * Future of the most recently submitted or scheduled loop task; volatile because enqueuing
	 * threads and the loop itself write it and close() reads it.
	 */
	private volatile Future<?> looper;

	/**
	 * Pending requests in arrival order. The emptiness test and the add in internalEnqueue happen
	 * under this queue's monitor, so apart from the debug loop flag only the enqueue that finds it
	 * empty starts the loop.
	 */
	private final ConcurrentLinkedQueue<AsyncRequestImpl> queue;

	private final Reference<Services> services;

	private final RunOnUiThread uiThreadExec;

	private final Playback playback;
	private final Reference<FileSystem> fs;
	private final MarshallerManager omm;
	private final Marshaller<ControllerParametersEntity> marshaller;
	private final Reference<FileCache> fc;
	private final ContextService ctxSvc;
	private final Hasher hasher;
	private final ConnectionManager connMgr;
	private final AsyncManagerConfigPreferences config;

	private final MobileAsyncPersister transientPersister;
	private final MobileAsyncPersister durablePersister;

	private QueueHandler(String queueName,
			ScheduledExecutorService es,
			ConcurrentLinkedQueue<AsyncRequestImpl> queue,
	        Reference<Services> services,
	        RunOnUiThread uiThreadExec,
	        Playback playback,
	        Reference<FileSystem> fs,
	        MarshallerManager omm,
	        Marshaller<ControllerParametersEntity> marshaller,
	        Reference<FileCache> fc,
	        ContextService ctxSvc,
	        Hasher hasher,
	        ConnectionManager connMgr,
	        AsyncManagerConfigPreferences config,
	        MobileAsyncPersister transientPersister,
	        MobileAsyncPersister durablePersister) {
		this.queueName = queueName;
		// Only the queue literally named no-queue skips over requests it cannot finish; every
		// other queue stops at the first such request, so later requests never overtake it.
		this.skipConstrainedJobs = PicoUtils.eq(queueName, "no-queue");
		this.es = es;
		this.looper = null;
		this.queue = queue;
		this.services = services;
		this.uiThreadExec = uiThreadExec;
		this.playback = playback;
		this.fs = fs;
		this.omm = omm;
		this.marshaller = marshaller;
		this.fc = fc;
		this.ctxSvc = ctxSvc;
		this.hasher = hasher;
		this.connMgr = connMgr;
		this.config = config;

		this.transientPersister = transientPersister;
		this.durablePersister = durablePersister;
	}

	public static QueueHandler create(String queueName,
			ScheduledExecutorService es,
	        Reference<Services> services,
	        RunOnUiThread uiThreadExec,
	        Playback playback,
	        Reference<FileSystem> fs,
	        MarshallerManager omm,
	        Marshaller<ControllerParametersEntity> marshaller,
	        Reference<FileCache> fc,
	        ContextService ctxSvc,
	        Hasher hasher,
	        ConnectionManager connMgr,
	        AsyncManagerConfigPreferences config,
	        MobileAsyncPersister transientPersister,
	        MobileAsyncPersister durablePersister) {
		QueueHandler handler = new QueueHandler(queueName,
				es,
				new ConcurrentLinkedQueue<AsyncRequestImpl>(),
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

		// Durable operations are reloaded before transient ones, so after a restart they sit ahead
		// in the queue; the durable persister may be absent, while the transient one is always
		// loaded.
		if (null != durablePersister) {
			handler.load(durablePersister);
		}
		handler.load(transientPersister);

		return handler;
	}

	public static boolean isDefaultQueue(String queueName) {
		// A null name also counts as the default queue.
		return null == queueName || queueName.equals("default-queue");
	}

	protected void load(MobileAsyncPersister persister) {
		try {
			IterableResource<AsyncOp> iter = persister.getAllAsyncOps(queueName, "magnet-controller-playback", null, null, true);
			try {
			for (AsyncOp op : iter) {
				// Any persister other than the transient one marks its operations reliable.
				// Reloaded ops go straight to internalEnqueue, so the persist-first step in
				// enqueue is not repeated, and the same persister serves as both the operations
				// and the caching store.
				OptionsImpl opts = toOptions(op, transientPersister != persister);
				assert null == op.getCompletionTime();
				AsyncRequest req = internalEnqueue(AsyncOpWriteable.class.cast(op),
						persister,
						persister,
						opts);
				assert null != req;
			}
			} finally {
				// The iterator is closed even if one operation fails; any exception, including a
				// constraint class that toOptions cannot load, ends loading of the remaining
				// operations and is only logged.
				iter.close();
			}
		} catch (Exception e) {
			AsyncManagerImpl.LAZY.LOG.unableToPreLoadWorkFromStorage(queueName, e);
		}
	}

	protected AsyncOpWriteable toAsyncOp(Tuple<String, Data, Data, String> call, OptionsImpl opts) {
		AsyncOpWriteable op = EntityFactory.createEntity(AsyncOpWriteable.class);
		op.setName("magnet-controller-playback");
		// Tuple parts map in order to method name, parameters, parameter types and result type.
		op.setMethodName(call.getParam1());
		op.setParams(call.getParam2());
		op.setMethodParamTypes(call.getParam3());
		op.setResultType(call.getParam4());

		String correlationId = opts.getCorrelationId();
		// A missing correlation id is replaced by a random UUID, so every op built here has one.
		if (null == correlationId) {
			correlationId = UUID.randomUUID().toString();
		}
		op.setCorrelationId(correlationId);

		op.setConstraintClassName(opts.getConstraintClassName());
		op.setListenerClassName(opts.getListenerClassName());

		op.setDescription(opts.getDescription());
		op.setToken(opts.getToken());
		op.setQueueName(opts.getQueueName());

		op.setShouldAcceptCachedValues(opts.shouldAcceptCachedValue());
		op.setShouldAcceptCachedValuesAgeInMillis(opts.getAcceptCachedValueToAgeInMillis());

		op.setCreationTime(new Date());

		Long requestTimeout = opts.getRequestTimeoutInMillis();
		// An explicit option wins; otherwise the configured default, given in seconds, is
		// converted, e.g. 30 s becomes 30000 ms. With neither, no expiry is set.
		if (null == requestTimeout && null != config) {
			requestTimeout = config.getDefaultRequestTimeoutInSecs();
			if (null != requestTimeout) {
				requestTimeout = TimeUnit.MILLISECONDS.convert(requestTimeout, TimeUnit.SECONDS);
			}
		}
		if (null != requestTimeout) {
			// The expiry is absolute: a 30000 ms timeout created at time t expires at t + 30000.
			Date timeOutDt = new Date(System.currentTimeMillis() + requestTimeout);
			op.setRequestExpiryTime(timeOutDt);
		}

		Long resultTimeout = opts.getResultTimeoutInMillis();
		// The result timeout follows the same precedence: the option first, then the configured
		// seconds converted to milliseconds.
		if (null == resultTimeout && null != config) {
			resultTimeout = config.getDefaultResultTimeoutInSecs();
			if (null != resultTimeout) {
				resultTimeout = TimeUnit.MILLISECONDS.convert(resultTimeout, TimeUnit.SECONDS);
			}
		}
		if (null != resultTimeout) {
			op.setEvictionTime(new Date(resultTimeout));
		}

		gatherContext(op);

		return op;
	}
	protected <V, T extends ResumableOperation<V>> AsyncOpWriteable toAsyncOp(T call, OptionsImpl opts) {
		AsyncOpWriteable op = EntityFactory.createEntity(AsyncOpWriteable.class);
		
		// The operation object itself is wrapped for serialization as the params, with an empty
		// method name and the ResumableOperation class name instead of the controller-playback
		// name used for tuples.
		SerializableComponent sc = new SerializableComponent(call);
		op.setName(ResumableOperation.class.getName());
		op.setMethodName("");
		op.setParams(sc);

		String correlationId = opts.getCorrelationId();
		if (null == correlationId) {
			correlationId = UUID.randomUUID().toString();
		}
		op.setCorrelationId(correlationId);

		op.setConstraintClassName(opts.getConstraintClassName());
		op.setListenerClassName(opts.getListenerClassName());

		op.setDescription(opts.getDescription());
		op.setToken(opts.getToken());
		op.setQueueName(opts.getQueueName());

		// Resumable operations never accept cached values, whatever the options say.
		op.setShouldAcceptCachedValues(false);

		op.setCreationTime(new Date());

		// Timeouts are resolved the same way as for tuple calls above.
		Long requestTimeout = opts.getRequestTimeoutInMillis();
		if (null == requestTimeout && null != config) {
			requestTimeout = config.getDefaultRequestTimeoutInSecs();
			if (null != requestTimeout) {
				requestTimeout = TimeUnit.MILLISECONDS.convert(requestTimeout, TimeUnit.SECONDS);
			}
		}
		if (null != requestTimeout) {
			Date timeOutDt = new Date(System.currentTimeMillis() + requestTimeout);
			op.setRequestExpiryTime(timeOutDt);
		}

		Long resultTimeout = opts.getResultTimeoutInMillis();
		if (null == resultTimeout && null != config) {
			resultTimeout = config.getDefaultResultTimeoutInSecs();
			if (null != resultTimeout) {
				resultTimeout = TimeUnit.MILLISECONDS.convert(resultTimeout, TimeUnit.SECONDS);
			}
		}
		if (null != resultTimeout) {
			op.setEvictionTime(new Date(resultTimeout));
		}

		// Copies the conversation attributes into the operation's context.
		gatherContext(op);

		return op;
	}
	@SuppressWarnings({ "unused", "null" })
	protected void gatherContext(final AsyncOpWriteable op) {
		if (null != ctxSvc) {
			final StringBuilder sb = new StringBuilder();
			// A fresh Context is built and its conversation map is read inside runInContext; the
			// builder is checked only after runInContext returns.
			final Context ctx = ctxSvc.createBuilder().build();
			ctxSvc.runInContext(ctx, new Runnable() {
				@SuppressWarnings("null")
                @Override
				public void run() {
					Map<String,Object> convs = ctx.getMap(Context.Type.CONVERSATION);

					// Entries are written as lines of ASYNC_SUB_key=value. Empty keys, keys
					// already carrying that prefix and the two device keys are skipped; e.g. a
					// conversation entry lang=en yields ASYNC_SUB_lang=en followed by a newline.
					for (Map.Entry<String, Object> e : convs.entrySet()) {
						String key = e.getKey();
						if (!key.isEmpty()) {
							if (!key.startsWith("ASYNC_SUB_")) {
								if (!key.equals("DEVICE_ID_COM_MAGNET")) {
									if (!key.equals("DEVICE_APP_NOTIFY_ID_COM_MAGNET")) {
										sb.append("ASYNC_SUB_" + key).append("=").append(e.getValue()).append("\n");
									}
								}
							}
						}
					}
				}
			});
			// Context is set only when at least one entry passed the filter.
			if (null != sb && sb.length() > 0) {
				op.setContext(new StringData(sb.toString()));
			}
		}
	}

	/**
	 * Rebuilds options from a stored operation, turning its absolute expiry dates back into
	 * timeouts measured from now.
	 */
	public OptionsImpl toOptions(AsyncOp op, boolean isReliable) {
		OptionsImpl opts = new OptionsImpl();

		// An expiry already passed gives a negative timeout, e.g. one 2000 ms ago gives -2000, and
		// internalEnqueue then fails the request immediately.
		opts.requestTimeout(calcTimeoutFromNowInMillis(op.getRequestExpiryTime()), TimeUnit.MILLISECONDS);
		opts.resultTimeout(calcTimeoutFromNowInMillis(op.getEvictionTime()), TimeUnit.MILLISECONDS);

		Boolean useCache = op.getShouldAcceptCachedValues();
		if (null != useCache) {
			opts.acceptCachedValue(useCache);
		}
		Long age = op.getShouldAcceptCachedValuesAgeInMillis();
		if (null != age) {
			opts.acceptCachedValueToAge(age, TimeUnit.MILLISECONDS);
		}

		// A constraint class that cannot be loaded or is not a Constraint throws, whereas a bad
		// listener class is only logged and left as null.
		opts.constraint(load(Constraint.class, op.getConstraintClassName(), true));
		opts.listener(load(StateListener.class, op.getListenerClassName(), false));

		opts.queueName(op.getQueueName());

		opts.token(op.getToken());
		opts.description(op.getDescription());

		opts.reliable(isReliable);

		return opts;
	}

	@SuppressWarnings("unchecked")
	protected static <T> Class<T> load(Class<T> expectedType, String className, boolean fatal) {
		if (null == className) {
			return null;
		}

		try {
			Class<?> c = Class.forName(className);
			if (expectedType.isAssignableFrom(c)) {
				return (Class<T>) c;
			}

			throw new PlatformException("Expected class of type: " + expectedType.getName());
		} catch (Exception e) {
			if (fatal) {
				throw new PlatformRuntimeException(e);
			}

			AsyncManagerImpl.LAZY.LOG.unableToLoadClass(className, expectedType, e);
		}

		return null;
	}

	/**
	 * Milliseconds from now until dt: negative when dt is in the past, null when there is no date.
	 */
	public Long calcTimeoutFromNowInMillis(Date dt) {
		if (null == dt) {
			return null;
		}
		long now = System.currentTimeMillis();
		return dt.getTime() - now;
	}

	public AsyncRequestImpl enqueue(Tuple<String, Data, Data, String> call, AsyncManager.Options opts) {
		// The cast requires opts to be an OptionsImpl; any other Options implementation throws
		// ClassCastException.
		OptionsImpl options = OptionsImpl.class.cast(opts);
		AsyncOpWriteable op = toAsyncOp(call, options);

		return enqueue(options, op);
	}
	public <V, T extends ResumableOperation<V>> AsyncRequest enqueue(T call, AsyncManager.Options opts) {
		OptionsImpl options = OptionsImpl.class.cast(opts);
		AsyncOpWriteable op = toAsyncOp(call, options);
		
		return enqueue(options, op);
	}
	protected AsyncRequestImpl enqueue(OptionsImpl options, AsyncOpWriteable op) {
		MobileAsyncPersister opPersister = getOperationsPersister(options);
		MobileAsyncPersister cachingPersister = getCachingPersister(options);

		Long requestTimeout = options.getRequestTimeoutInMillis();
		Long resultTimeout = options.getResultTimeoutInMillis();
		// The op is stored before queuing only if reliable operations or reliable caching is
		// requested and neither timeout rules it out. A negative request timeout, or a result
		// timeout of zero or less, skips storing; e.g. a request timeout of -5 means no write and
		// an immediate failure in internalEnqueue.
		boolean persistFirst = options.isReliableOperations() || options.isReliableCaching();
		persistFirst &= null == requestTimeout || requestTimeout >= 0L;
		persistFirst &= null == resultTimeout || resultTimeout > 0L;
		if (persistFirst) {
			// Storing gives the op its URI and id, which the asserts check.
			opPersister.setAsyncOp(op);

			assert null != op.getMagnetUri();
			assert null != op.getId();
		}

		return internalEnqueue(op, opPersister, cachingPersister, options);
	}

	protected MobileAsyncPersister getOperationsPersister(OptionsImpl opts) {
		// Reliable operations need the durable persister; when it is absent this throws instead of
		// falling back to the transient one.
		MobileAsyncPersister persister = opts.isReliableOperations() ? durablePersister : transientPersister;
		if (null == persister) {
			throw new IllegalStateException("unable to find operations persister for options: " + opts);
		}

		return persister;
	}
	protected MobileAsyncPersister getCachingPersister(OptionsImpl opts) {
		// Unlike the operations persister, this may return null when reliable caching is requested
		// but no durable persister exists.
		MobileAsyncPersister persister = opts.isReliableCaching() ? durablePersister : transientPersister;
		return persister;
	}

	@SuppressWarnings("unchecked")
	protected AsyncRequestImpl internalEnqueue(AsyncOpWriteable op,
	        MobileAsyncPersister opPersister,
	        MobileAsyncPersister cachingPersister,
	        OptionsImpl options) {

		// Only no-queue requests can be answered from the cache here, before anything is queued;
		// other queues consult the cache when the loop reaches the request.
		boolean isNoQueue = PicoUtils.eq("no-queue", options.getQueueName());
		if (isNoQueue) {
			if (options.shouldAcceptCachedValue()) {
				AsyncRequestImpl req;
				if (null != (req = maybeHandleFromCache(/* AsyncRequestImpl */null,
						/* AsyncOpWriteable */op,
						/* MobileAsyncPersister */opPersister,
						/* MobileAsyncPersister */cachingPersister,
						/* OptionsImpl */options))) {
					return req;
				}
			}
		}

		AsyncRequestImpl req = AsyncRequestImpl.create(services,
				uiThreadExec,
				playback,
				fs,
				omm,
				marshaller,
				fc,
				ctxSvc,
				config,
				hasher,
				opPersister,
				cachingPersister,
				op,
				options);

		Long requestTimeout = options.getRequestTimeoutInMillis();
		// A negative request timeout means the request has already expired, so it is started,
		// forced to FAILED and completed without running.
		if (null != requestTimeout && requestTimeout < 0L) {
			req.started();
			req.setStateOverride(Call.State.FAILED);
			req.done();
		} else if (isNoQueue && options.shouldFailFastOnConstraintNotAllowed() && !options.isReliableOperations()
				&& !allow(req)) {
			// A no-queue request that is not reliable and asks to fail fast is failed the same way
			// when its constraint currently refuses it.
			req.started();
			req.setStateOverride(Call.State.FAILED);
			req.done();
		}
		else {
			Context ctx = null != ctxSvc ? ctxSvc.getCurrentContext() : null;
			Boolean inResumableOpOnDefaultQueue;
			// When the current context carries the transient _magnet_in_resumable attribute as
			// true, the request runs inline on the calling thread; a missing context or attribute
			// counts as false.
			inResumableOpOnDefaultQueue = (Boolean) (null != ctx ? ctx.getFirstAttribute(Context.Type.TRANSIENT, "_magnet_in_resumable") : null);
			inResumableOpOnDefaultQueue = (null == inResumableOpOnDefaultQueue) ? false : inResumableOpOnDefaultQueue.booleanValue();
			if (inResumableOpOnDefaultQueue) {
				run(req);
			} else if (DEBUG_IMMEDIATE) {
				run(req);
			} else {
				boolean shouldRun;
				synchronized (queue) {
					// Testing emptiness and adding under the monitor pairs with validateNotEmpty,
					// so only an enqueue onto an empty queue starts a loop; a loop already running
					// picks up later additions on its next pass.
					shouldRun = queue.isEmpty();
					queue.add(req);
				}
				if (shouldRun || DEBUG_IMMEDIATE_LOOP) {
					scheduleLoop();
				}
			}
		}

		return req;
	}

	protected AsyncRequestImpl maybeHandleFromCache(AsyncRequestImpl req,
	        AsyncOpWriteable op,
	        MobileAsyncPersister opPersister,
	        MobileAsyncPersister cachingPersister,
	        OptionsImpl options) {
		// The op's hash is the cache key handed to findCachedOp.
		String hash = AsyncRequestImpl.hash(hasher, op);
		AsyncOpWriteable cachedOp = (AsyncOpWriteable) AsyncRequestImpl.findCachedOp(opPersister, cachingPersister, op, options, hash);
		if (null != cachedOp) {
			// From internalEnqueue there is no request yet, so one is built around the cached op;
			// from the loop, the queued request is reused.
			if (null == req) {
				req = AsyncRequestImpl.create(services,
						uiThreadExec,
						playback,
						fs,
						omm,
						marshaller,
						fc,
						ctxSvc,
						config,
						hasher,
						opPersister,
						cachingPersister,
						cachedOp,
						options);
			}

			// A cache hit is used only when the request's constraints allow it; otherwise null is
			// returned and the caller carries on as for a miss.
			if (allow(req)) {
				return handleFromCache(req,
						cachedOp,
						hash,
						opPersister,
						cachingPersister,
						options);
			}
		}

		return null;
	}
	protected AsyncRequestImpl handleFromCache(AsyncRequestImpl req,
	        AsyncOpWriteable cachedOp,
	        String hash,
	        MobileAsyncPersister opPersister,
	        MobileAsyncPersister cachingPersister,
	        OptionsImpl options) {
		req.started();

		// The cached result and throwable are unmarshalled and the request is finished with the
		// cached completion time, so nothing is run.
		Object result = playback.unmarshalResult(cachedOp.getResult(), cachedOp.getResultType());
		Throwable err = (Throwable) playback.unmarshalThrowable(cachedOp.getThrowableCause());

		AsyncRequestImpl.finish(opPersister,
				cachingPersister,
				options,
				req,
				cachedOp,
				null,
				hash,
				cachedOp.getCompletionTime(),
				result,
				null,
				err,
				null,
				true);
		req.setTokenOverride(options.getToken());

		return req;
	}

	public void scheduleLoop() {
		Runnable loopTask = createLoopTaskRunnable();

		// Under DEBUG_IMMEDIATE_LOOP the loop runs on the calling thread and looper holds an
		// unstarted FutureTask around NOP; otherwise the loop is submitted to the executor to
		// start as soon as possible.
		if (DEBUG_IMMEDIATE_LOOP) {
			looper = new FutureTask<Object>(AsyncRequestImpl.NOP, null);
			loopTask.run();
		} else {
			looper = es.submit(loopTask);
			assert null != looper;
		}
	}

	protected void scheduleLoopLater() throws InterruptedException {
		// run the loop again after a pause
		if (!DEBUG_IMMEDIATE_LOOP) {
			AsyncManagerImpl.LAZY.LOG.looperScheduledInFutureSecs(PAUSE_LOOP_SECS);

			Runnable loopTask = createLoopTaskRunnable();
			looper = es.schedule(loopTask, PAUSE_LOOP_SECS, TimeUnit.SECONDS);
		}
	}

	protected Runnable createLoopTaskRunnable() {
		Runnable loopTask = new Runnable() {
			@Override
			public void run() {

				AsyncManagerImpl.LAZY.LOG.looperStarting(queueName, System.identityHashCode(this), System.currentTimeMillis());

				try {
					// startingQueueSize tracks the size the queue would have if nothing were added
					// meanwhile; it is decremented on each removal, so a later difference reveals
					// new arrivals.
					int startingQueueSize = queue.size();
					// Each pass walks the queue from the head, and passes repeat while requests
					// remain and the previous pass handled something.
					while (validateNotEmpty()) {
						boolean allWereSkipped = true;
						for (Iterator<AsyncRequestImpl> iter = queue.iterator(); iter.hasNext();) {
							AsyncRequestImpl r = iter.next();
							// Timed-out or cancelled requests are evicted and dropped without
							// running; this does not count as progress for allWereSkipped.
							if (r.isTimedOut() || r.isCancelled()) {
								if (r.isTimedOut()) {
									AsyncManagerImpl.LAZY.LOG.timedOut(r);
								} else {
									AsyncManagerImpl.LAZY.LOG.cancelled(r);
								}

								evict(r);
								iter.remove();
								startingQueueSize--;
								continue;
							}

							// A request its constraints refuse stays queued after its listeners
							// are notified; an allowed one is first tried against the cache.
							boolean handled = allow(r);
							if (handled) {
								AsyncRequestImpl reqFromCache = maybeHandleFromCache(r,
										(AsyncOpWriteable) r.getAsyncOp(),
										r.getOpPersister(),
										r.getCachingPersister(),
										r.getOptions());
								if (null == reqFromCache) {
									// While offline, the request stays queued without running.
									if (!validateIsOnline()) {
										handled = false;
									} else {
										AsyncManagerImpl.LAZY.LOG.running(r);
										QueueHandler.this.run(r);

										// After run returns, a request that is not done but whose
										// op records a throwable is reset for a later pass, and a
										// started resumable operation that is not done stays
										// queued; every other request counts as handled and is
										// removed.
										if (!r.isDone()) {
											if (null != r.getAsyncOp().getThrowableCause()) {
												AsyncManagerImpl.LAZY.LOG.localProblemWillRetryLater(r.getAsyncOp().getThrowableCause());
												r.reset();
												handled = false;
											} else if (r.isStarted() && r.isResumableOperation()) {
												// still running, keep it queued
												handled = false;
											}
										}
									}
								}
							} else {
								r.notifyListeners(true);
							}

							if (handled) {
								allWereSkipped = false;
								// done with it now
								iter.remove();
								startingQueueSize--;
								continue;
							}

							AsyncManagerImpl.LAZY.LOG.notCompleted(r);
							// When a request stays queued, ordinary queues end the pass here so
							// later requests wait behind it; the no-queue queue moves on to the
							// next request.
							if (!skipConstrainedJobs) {
								AsyncManagerImpl.LAZY.LOG.queueIsPotentiallyBlocked(queueName, System.currentTimeMillis());
								break; // process jobs in order
							}
						}

						// A pass that handled nothing either repeats at once when requests arrived
						// during it, or parks the loop for PAUSE_LOOP_SECS. Example: a pass starts
						// with 3, evicts 1 (expected 2) while an enqueue adds 1, so size 3 differs
						// from 2 and the pass repeats; with no arrival the sizes match and the
						// loop is rescheduled. An emptied queue also takes the rescheduling path.
						if (allWereSkipped) {
							int endingQueueSize = queue.size();
							if (0 != endingQueueSize && startingQueueSize != endingQueueSize) {
								startingQueueSize = endingQueueSize;
								continue;
							}

							// don't let the looper be called immediately again
							AsyncManagerImpl.LAZY.LOG.allWereSkipped_waitingUntilConnectionStateChanges();
							scheduleLoopLater();

							return;
						}
					}
				} catch (Throwable t) {
					// Any throwable ends this run; if requests remain, a retry is scheduled after
					// the pause rather than at once.
					AsyncManagerImpl.LAZY.LOG.swallowing(t);
					t.printStackTrace();
					if (validateNotEmpty()) {
						try {
							scheduleLoopLater();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
					return;
				} finally {
					AsyncManagerImpl.LAZY.LOG.looperFinished(queueName, System.identityHashCode(this), System.currentTimeMillis());
				}
			}
		};
		return loopTask;
	}

	/**
	 * Runs one request on the current thread: cancelled requests are ignored, refused ones only
	 * notify listeners, and started() decides whether the request goes ahead.
	 */
	protected void run(AsyncRequestImpl req) {
		if (req.isCancelled()) {
			return;
		}

		if (allow(req)) {
			final String id = req.getId();

			boolean keepGoing = req.started();
			if (keepGoing) {
				if (null == ctxSvc) {
					AsyncManagerImpl.LAZY.LOG.contextServiceNotAvailable_notReliableWithServer();
					// Without a context service the request runs directly, with no correlation
					// attributes.
					req.run();
				} else {
					// Each run gets a fresh Context. Reliable requests carry their id as the
					// correlation-id conversation attribute and their eviction time in epoch
					// milliseconds as the result-timeout attribute, while other requests have both
					// attributes removed.
					Context ctx = ctxSvc.createBuilder().build();
					if (isReliableOperations(req)) {
						AsyncManagerImpl.LAZY.LOG.requestIsReliableWithServer(id);

						assert null != id && !id.isEmpty();

						ctx.setAttribute(Context.Type.CONVERSATION, /* key */"X-Magnet-Correlation-id", id);

						AsyncOp op = req.getAsyncOp();
						if (null != op) {
							Date dt = op.getEvictionTime();
							if (null != dt) {
								ctx.setAttribute(Context.Type.CONVERSATION,/* key */"X-Magnet-Result-Timeout", /* value */String.valueOf(dt.getTime()));
							} else {
								ctx.removeAttribute(Context.Type.CONVERSATION, "X-Magnet-Result-Timeout");
							}
						}
					} else {
						AsyncManagerImpl.LAZY.LOG.requestNotReliableWithServer(id);

						ctx.removeAttribute(Context.Type.CONVERSATION, "X-Magnet-Correlation-id");
						ctx.removeAttribute(Context.Type.CONVERSATION, "X-Magnet-Result-Timeout");
					}

					ctxSvc.runInContext(ctx, req);
				}
			}
		} else {
			req.notifyListeners(true);
		}
	}

	protected boolean isReliableOperations(AsyncRequestImpl req) {
		OptionsImpl options = req.getOptions();

		assert null != options;
		return options.isReliableOperations();
	}

	protected void evict(AsyncRequestImpl req) {
		req.evicted();
	}

	protected boolean allow(AsyncRequestImpl req) {
		AsyncOp op = req.getAsyncOp();
		// Both the op's stored constraint and the options' constraint must allow the request; a
		// null class name allows, so a request with no constraints always passes.
		String constraintClassName1 = op.getConstraintClassName();
		String constraintClassName2 = req.getOptions().getConstraintClassName();
		return allow(req, constraintClassName1) && allow(req, constraintClassName2);
	}
	protected boolean allow(AsyncRequestImpl req, String constraintClassName) {
		if (null == constraintClassName) {
			return /* ok */true;
		}

		Services services = this.services.get();
		// A constraint that could not be instantiated comes back null and allows the request.
		Constraint c = loadConstraint(services, constraintClassName);

		boolean allow = null == c ? true : c.isAllowed();
		if (!allow) {
			AsyncManagerImpl.LAZY.LOG.constraintResponse_notAllowed(c);
		}

		return allow;
	}

	/**
	 * A constraint registered under the class name in Services is preferred, and lookup failures
	 * are ignored. Otherwise the class is loaded, with a missing or wrongly typed class thrown as
	 * PlatformRuntimeException, and instantiated through its no-argument constructor; a failure
	 * there is logged and yields null.
	 */
	public static Constraint loadConstraint(Services services, String constraintClassName) {
		Constraint c = null;
		if (null != services) {
			try {
				// look for a registered instance first
				c = (Constraint) services.lookup(constraintClassName, null);
			} catch (Exception e) {
				// ignore, fall through
			}
		}

		if (null == c) {
			Class<Constraint> clazz = load(Constraint.class, constraintClassName, /* fatal */true);
			if (null != clazz) {
				try {
					c = clazz.newInstance();
				} catch (Exception e) {
					AsyncManagerImpl.LAZY.LOG.unableToLoadClass(constraintClassName, Constraint.class, e);
				}
			}
		}
		return c;
	}

	protected boolean validateNotEmpty() {
		// Checked under the queue's monitor, matching the add in internalEnqueue.
		synchronized (queue) {
			return !queue.isEmpty();
		}
	}

	protected boolean validateIsOnline() {
		// Without a connection manager the queue is treated as online.
		if (null != connMgr && !connMgr.isOnline()) {
			return /* fail */false;
		}

		return /* ok */true;
	}

	public List<AsyncRequest> getAllPendingRequests() {
		// Returns an unmodifiable snapshot; later additions and removals are not reflected in it.
		List<AsyncRequest> result = new ArrayList<AsyncRequest>(queue);
		return Collections.unmodifiableList(result);
	}
	public AsyncRequestImpl getRequest(String id) {
		AsyncRequestImpl req;
		// Linear scan in queue order that returns the first request with a matching id, or null;
		// requests the loop has already removed are not found.
		for (Iterator<AsyncRequestImpl> iter = queue.iterator(); iter.hasNext();) {
			req = iter.next();
			if (PicoUtils.eq(id, req.getId())) {
				return req;
			}
		}

		return null;
	}

	@Override
	public void reset() {
		AsyncRequestImpl req;
		// Every queued request is removed, cancelled with interruption and evicted from the stores.
		while (null != (req = queue.poll())) {
			req.cancel(/* mayInterruptIfRunning */true);
			evict(req);
		}
	}

	public void close() {
		reset();

		// The looper is read once, cleared and cancelled with interruption, after reset() has
		// drained the queue.
		Future<?> currentLooper = looper;
		if (null != currentLooper) {
			looper = null;
			currentLooper.cancel(/* interrupt */true);
		}
	}
}
