package com.priraro.async.impl;

import com.priraro.async.StateListener;
import com.priraro.async.file.FileCache;
import com.priraro.async.spi.AsyncManagerConfigPreferences;
import com.priraro.async.spi.AsyncOp;
import com.priraro.async.spi.AsyncOpWriteable;
import com.priraro.async.spi.AsyncRequest;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.async.spi.ResumableOperation;
import com.priraro.async.spi.Tuple;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.PlatformRuntimeIOException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.concurrent.RunOnUiThread;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextService;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.core.api.Services;
import com.priraro.io.FileSystem;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.serialization.SerializableComponent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * An asynchronous request backed by an async op that is recorded in the
 * persisters, with optional use of cached results and support for
 * resumable operations.
 */
public class AsyncRequestImpl extends BasicCall implements AsyncRequest {
	
	/**
	 * Set as a transient context attribute while an op with no queue, or on the "no-queue" queue,
	 * is resumed.
	 */
	protected static final String TAG_IN_RESUMABLE_OP = "_magnet_in_resumable";
	
	// whether the result came from the cache
	private volatile boolean isFromCache;

	private final Reference<Services> services;
	private final ContextService ctxSvc;
	private final RunOnUiThread uiThreadExec;
	private final MobileAsyncPersister opPersister;
	private final MobileAsyncPersister cachingPersister;
	// we store this in a persister for recovery and restart
	private final AsyncOpWriteable op;
	private final OptionsImpl options;
	/**
	 * Shared by listener runs that can happen on the UI thread and on worker threads.
	 */
	private transient Set<String> alreadyNotified = Collections.synchronizedSet(new HashSet<String>());

	private AsyncRequestImpl(
			final Reference<Services> services,
			final ContextService ctxSvc,
			final RunOnUiThread uiThreadExec,
			final MobileAsyncPersister opPersister,
			final MobileAsyncPersister cachingPersister,
			final Runnable runnable,
			final AsyncOpWriteable op,
			final OptionsImpl options) {
		super(runnable);
		this.services = services;
		this.ctxSvc = ctxSvc;
		this.uiThreadExec = uiThreadExec;
		this.opPersister = opPersister;
		this.cachingPersister = cachingPersister;
		this.op = op;
		this.options = options;
	}

	public static AsyncRequestImpl create(
			final Reference<Services> services,
			final RunOnUiThread uiThreadExec,
			final Playback playback,
			final Reference<FileSystem> fs,
			final MarshallerManager omm,
			final Marshaller<ControllerParametersEntity> marshaller,
			final Reference<FileCache> fc,
			final ContextService ctxSvc,
			final AsyncManagerConfigPreferences config,
			final Hasher hasher,
			final MobileAsyncPersister opPersister,
			final MobileAsyncPersister cachingPersister,
			final AsyncOpWriteable op,
			final OptionsImpl options) {
		// The runnable has to reach the request it belongs to, but the request can only be built
		// once the runnable exists. The reference is filled in below, before create returns.
		final SimpleReferenceWriteable<AsyncRequestImpl> ref =
				new SimpleReferenceWriteable<AsyncRequestImpl>();
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				final AsyncRequestImpl req = ref.get();

				// A timed-out request tells its listeners and returns without invoking, caching or
				// persisting anything, and without setting an outcome.
				if (req.isTimedOut()) {
					AsyncManagerImpl.LAZY.LOG.timedOut(op);
					req.notifyListeners(false);
					return;
				}

				Object result = null;
				Throwable err = null;
				Date now = null;

				// compute the hash of the inputs so that we can compare
				// it with existing hashed requests
				final String hash = hash(hasher, op);
				// get the parts for the op
				final String methodName = op.getMethodName();
				final Data argsData = op.getParams();
				final Data argsTypeData = op.getMethodParamTypes();
				String resultType = op.getResultType();
				String correlationId = op.getCorrelationId();

				Data resultData = null;
				Data throwableData = null;
				boolean isFromCache = false;
				try {
					// Arguments are converted before the cache lookup, so a conversion failure
					// ends in the catch block even when a cached result exists.
					final Tuple<String, Object[], Class<?>[], Class> t =
							Playback.dataToArgs(
									methodName,
									argsData,
									argsTypeData,
									resultType,
									fs,
									omm,
									marshaller,
									fc);

					// determine whether we have a hit in the cache
					final AsyncOp cachedOp =
							findCachedOp(
									opPersister,
									cachingPersister,
									op,
									options,
									hash);

					isFromCache = null != cachedOp;
					if (!isFromCache) {
						// get the parts from the tuple we got back from the
						// conversions
						final String name = t.getParam1();
						final Object[] args = t.getParam2();
						final Class<?>[] argTypes = t.getParam3();

						result = playback.invoke(name, argTypes, args);
						final Long timeout = options.getRequestTimeoutInMillis();
						final Boolean isReliableNeeded = options.isReliableOperations();
						resultData =
								playback.marshalResult(
										correlationId,
										timeout,
										isReliableNeeded,
										result);
						// The live result goes through a marshal and unmarshal round trip, so the
						// caller gets the same form that is recorded in the op and that a later
						// cache hit would unmarshal.
						result = playback.unmarshalResult(resultData, resultType);
					} else {
						// determine what the result was so we can fulfill the Future
						resultData = cachedOp.getResult();
						resultType = cachedOp.getResultType();
						result = playback.unmarshalResult(resultData, resultType);
						throwableData = cachedOp.getThrowableCause();
						if (null != throwableData) {
							err = (Throwable) playback.unmarshalThrowable(throwableData);
						}
						// we use this as our key
						correlationId = cachedOp.getCorrelationId();
						// With the cached correlation id above, finish rewrites this op's id to
						// the cached one. Passing on the cached completion time keeps the original
						// completion time, so the cached op's age is not reset.
						now = cachedOp.getCompletionTime();
					}

					// fulfill the future
					finish(opPersister,
							cachingPersister,
							options,
							req,
							op,
							correlationId,
							hash,
							now,
							result,
							resultData,
							err,
							throwableData,
							isFromCache);
				}
				catch (final Throwable t) {
					// isFromCache still reports whether a cached op was found before the failure;
					// no result data is recorded.
					err = t;
					// we need to force dumping the stacktrace so
					// that the playback has useful info
					if (null != ctxSvc) {
						final Context ctx = ctxSvc.getCurrentContext();
						if (null != ctx) {
							ctx.setAttribute(
									Context.Type.TRANSIENT,
									"_forceStackTrace",
									Boolean.TRUE);
						}
					}
					// record the exception
					AsyncManagerImpl.LAZY.LOG.remoteException(t);
					// marshal the exception
					throwableData = playback.marshalThrowable(t);
					assert null != throwableData : "this is just wrong - null?";

					// finish the request
					finish(opPersister,
							cachingPersister,
							options,
							req,
							op,
							correlationId,
							hash,
							now,
							null,
							null,
							err,
							throwableData,
							isFromCache);
				}
			}
		};
		// set the runnable and done it
		ref.set(new AsyncRequestImpl(
				services,
				ctxSvc,
				uiThreadExec,
				opPersister,
				cachingPersister,
				runnable,
				op,
				options));
		return ref.get();
	}

	/**
	 * The semantics we use to drive the return of the remote call on the cloud
	 * are not the same as the semantics used to manage the futures on
	 * mobile. As a result, we need to create weird ones every now and then on
	 * the mobile so we can get access to the future-related methods (blocking
	 * on the future, evicting the future and so on).
	 * 
	 * @param services
	 * @param ctxSvc
	 * @param uiThreadExec
	 * @param playback
	 * @param op
	 * @return
	 */
	public static AsyncRequestImpl createResult(
			final Reference<Services> services,
			final ContextService ctxSvc,
			final RunOnUiThread uiThreadExec,
			final Playback playback,
			final AsyncOp op) {
		// The request built here is already complete, so this runnable is not expected to run. It
		// has no persisters and no options, which started() and notifyListeners allow for.
		final Runnable nop = new Runnable() {

			@Override
			public void run() {
				AsyncManagerImpl.LAZY.LOG.internalError("shouldn't be here");
			}
		};
		final AsyncRequestImpl req =
				new AsyncRequestImpl(
						services,
						ctxSvc,
						uiThreadExec,
						null,
						null,
						nop,
						AsyncOpWriteable.class.cast(op),
						null);
		// started() is called before the outcome is set. For an op named after ResumableOperation,
		// it also runs the resume step.
		req.started();

		final Data resultData = op.getResult();
		final String resultType = op.getResultType();
		final Object result = playback.unmarshalResult(resultData, resultType);
		Throwable err = null;
		final Data throwableData = op.getThrowableCause();
		if (null != throwableData) {
			err = (Throwable) playback.unmarshalThrowable(throwableData);
			assert null != err : "Why is the error null?";
		}
		if (null != err) {
			req.setException(err);
		} else {
			req.set(result);
		}
		return req;
	}

	@Override
	public String toString() {
		final AsyncOp op = getAsyncOp();
		@SuppressWarnings("deprecation")
		String val = null == op ? super.toString() : op.getMethodName();
		if (null == val || val.isEmpty()) {
			val = op.getName();
		}
		val = val + "(id=" + System.identityHashCode(this) + ",isStarted=" + isStarted()
				+ ",isDone=" + isDone() + ",isCancelled=" + isCancelled() + ")";
		return val;

	}

	/**
	 * Context data stored with the op is replayed into a new context for the run. Without it, the
	 * runnable runs in the caller's current context.
	 */
	@Override
	public synchronized void run() {
		final Data contextData = null == op ? null : op.getContext();

		if (null != contextData && null != ctxSvc) {
			final Context ctx = ctxSvc.createBuilder().build();
			addContextDataToContext(contextData, ctx);
			ctxSvc.runInContext(ctx, runnable);
		}
		else {
			runnable.run();
		}
	}

	/**
	 * Reads the data as one key=value pair per line and sets each pair as a conversation
	 * attribute. The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". An I/O
	 * error is logged, and the pairs read before it stay set.
	 */
	protected static void addContextDataToContext(
			final Data convData,
			final Context ctx) {
		if (null != convData) {
			try {
				final InputStream is = convData.getInputStream();
				if (null != is) {
					final BufferedReader reader =
							new BufferedReader(new InputStreamReader(is));
					try {
						String line;
						while (null != (line = reader.readLine())) {
							final int pos = line.indexOf('=');
							assert pos > 0 : "Must be key=val";
							final String key = line.substring(0, pos);
							final String val = line.substring(pos + 1);
							ctx.setAttribute(Context.Type.CONVERSATION, key, val);
						}
					}
					finally {
						reader.close();
					}
				}
			}
			catch (final IOException e) {
				AsyncManagerImpl.LAZY.LOG.swallowing(e);
			}
		}
	}

	/**
	 * Returns the request to the not-started state with no result or exception. The notified-state
	 * set and the cache flag keep their values, so a listener already told of a state is not told
	 * of it again.
	 */
	public synchronized void reset() {
		started = false;
		done = false;
		result = null;
		t = null;
	}

	public OptionsImpl getOptions() {
		return options;
	}

	protected MobileAsyncPersister getOpPersister() {
		return opPersister;
	}

	protected MobileAsyncPersister getCachingPersister() {
		return cachingPersister;
	}

	/**
	 * We have the results of a call. At this point, we update the
	 * underlying op with the values of the call (successful result, successful
	 * exception or result from cache) and record the op in the 
	 * persister (opPersister and/or cachingPersister).
	 * 
	 * @param opPersister
	 * @param cachingPersister
	 * @param options
	 * @param req
	 * @param op
	 * @param correlationId
	 * @param hash
	 * @param now
	 * @param result
	 * @param resultData
	 * @param err
	 * @param throwableData
	 * @param fromCache
	 */
	protected static void finish(
			MobileAsyncPersister opPersister,
			MobileAsyncPersister cachingPersister,
			OptionsImpl options,
			AsyncRequestImpl req,
			AsyncOpWriteable op,
			String correlationId,
			String hash,
			Date now,
			Object result,
			Data resultData,
			Throwable err,
			Data throwableData,
			boolean fromCache) {
		// wasLocalIoException is true only for a PlatformRuntimeIOException whose isLocal() is
		// true. In that case the op is still persisted, but without a completion time, and neither
		// the future nor the listeners are given an outcome.
		boolean wasLocalIoException = false;
		req.isFromCache = fromCache;

		if (null != correlationId) {
			op.setCorrelationId(correlationId);
		}

		if (null != resultData) {
			op.setResult(resultData);
		}
		if (null != throwableData) {
			op.setThrowableCause(throwableData);
		}

		// only set the completion time if it's NOT a local I/O exception if the
		// completion time isn't already set
		if (PlatformRuntimeIOException.class.isInstance(err)) {
			final PlatformRuntimeIOException e =
					PlatformRuntimeIOException.class.cast(err);
			wasLocalIoException = e.isLocal();
		}

		if (null == now) {
			now = new Date();
		}

		// this only happens if we are recording the op (timeout)
		Date evictionTime = op.getEvictionTime();
		// On entry the eviction time holds a duration, not a point in time. While the op has no
		// completion time, it is turned into an absolute date by adding it to now. For example, an
		// eviction time of 60000 ms and a now of T gives T + 60000. An op that already carries a
		// completion time, such as a replayed cached op, keeps its eviction time unchanged.
		if (null != evictionTime) {
			// set the request hash
			op.setRequestHash(hash);
			if (null == op.getCompletionTime()) {
				evictionTime =
						new Date(now.getTime() + evictionTime.getTime());
				op.setEvictionTime(evictionTime);
			}
		}

		if (!wasLocalIoException) {
			// always force a completion time - in the case of a remote
			// exception, this would be what allows us to use the result
			// in the future - but if it was a connection problem, we don't
			// want to store that
			if (null == op.getCompletionTime()) {
				op.setCompletionTime(now);
			}
		}
		// update everyone...
		try {
			// The op is written to the persisters before the future is completed, so it already
			// carries the result when waiters wake. A failed write is logged and does not stop the
			// future from being completed.
			opPersister.setAsyncOp(op);
		}
		catch (final Exception e) {
			AsyncManagerImpl.LAZY.LOG.unableToRecordOperation(
					op.getCorrelationId(),
					"non-reliable",
					e);
		}
		// The caching persister is written only when it is a different instance and reliable
		// caching is on, so one persister never receives the same op twice.
		if (null != cachingPersister
				&& cachingPersister != opPersister
				&& options.isReliableCaching()) {
			try {
				cachingPersister.setAsyncOp(op);
			}
			catch (final Exception e) {
				AsyncManagerImpl.LAZY.LOG.unableToRecordOperation(
						op.getCorrelationId(),
						"reliable/caching",
						e);
			}
		}
		if (!wasLocalIoException) {
			try {
				// set the outcome and notify the waiting threads
				synchronized (req) {
					if (null != err) {
						req.setException(err);
					}
					else {
						req.set(result);
					}
					req.notifyAll();
				}
				// notify the callback
				req.notifyListeners(true);
			}
			catch (final Exception e) {
				// this should never happen
				throw new PlatformRuntimeException(e);
			}
		}
	}

	/**
	 * Looks for the best version eligible in the opPersister and
	 * cachingPersister and returns the best one if we are accepting
	 * cache results.
	 * 
	 * @param opPersister
	 * @param cachingPersister
	 * @param op
	 * @param options
	 * @param hash
	 * @return
	 */
	public static AsyncOp findCachedOp(
			MobileAsyncPersister opPersister,
			MobileAsyncPersister cachingPersister,
			AsyncOpWriteable op,
			OptionsImpl options,
			String hash) {
		// find entries...go to the persister to find matches...
		AsyncOp bestOne = null;
		long currentBestOneAge = 0;
		// This runs only when the options accept cached values; otherwise null is returned without
		// reading either persister. Across both persisters the youngest op that is not expired and
		// not older than maxAge wins. With maxAge 5000 and ages 7000, 3000 and 1000, the 7000 one
		// is skipped and the 1000 one is returned. An equal age replaces the earlier pick, and a
		// null maxAge puts no limit on age.
		if (options.shouldAcceptCachedValue()) {
			// this is only done if someone set the flag, that is, they
			// are requesting for us to use the cache if there is an
			// eligible value
			assert null != hash : "GETs must have a hash value";
			final Long maxAge = options.getAcceptCachedValueToAgeInMillis();
			// go to the opPersister and look for operations matching
			// this queue name and this method name and this hash value
			AsyncManagerImpl.LAZY.LOG.searchingForCachedValues(
					op.getQueueName(),
					op.getMethodName(),
					hash);
			try {
				final IterableResource<AsyncOp> cachedOps =
						opPersister.getAllAsyncOps(
								op.getQueueName(),
								"magnet-controller-playback",
								op.getMethodName(),
								hash,
								false);
				for (final AsyncOp aop : cachedOps) {
					// this obviously has a completion time otherwise it
					// wouldn't be in the persister.
					assert null != aop.getCompletionTime() : "unfinished op?";
					// sanity check
					assert hash.equals(aop.getRequestHash()) : "Requests don't match";
					// is this one even eligible
					if (!isExpired(aop)) {
						// we have eligible, consider the age, we may have
						// to reject the value if it is older than the age we'll
						// accept
						final long age = getAgeInMillis(aop);
						// if we have a maximum age and it's older than that
						// age, we reject it. Otherwise we accept it.
						if (null != maxAge && age > maxAge) {
							// skip as it's older than what we'll tolerate
							continue;
						}
						// if this one is older than something we found before
						// we reject this one as well
						if (null != bestOne && age > currentBestOneAge) {
							continue;
						}
						// the best one is this one!
						bestOne = aop;
						currentBestOneAge = age;
					}
				}
				cachedOps.close();
			}
			catch (final Exception e) {
				// A read failure is only logged; the other persister is still searched, and
				// whatever was picked so far is kept.
				AsyncManagerImpl.LAZY.LOG.unableToReadFromCacheStorage(
						op.getCorrelationId(),
						e);
			}
			// if there is a caching persister...get those as well
			if (null != cachingPersister && cachingPersister != opPersister) {
				try {
					final IterableResource<AsyncOp> cachedOps =
							cachingPersister.getAllAsyncOps(
									op.getQueueName(),
									"magnet-controller-playback",
									op.getMethodName(),
									hash,
									false);
					for (final AsyncOp aop : cachedOps) {
						// this obviously has a completion time otherwise it
						// wouldn't be in the persister.
						assert null != aop.getCompletionTime() : "unfinished op?";
						// sanity check
						assert hash.equals(aop.getRequestHash()) : "Requests don't match";
						// is this one even eligible
						if (!isExpired(aop)) {
							// we have eligible, consider the age, we may have
							// to reject the value if it is older than the age we'll
							// accept
							final long age = getAgeInMillis(aop);
							// if we have a maximum age and it's older than that
							// age, we reject it. Otherwise we accept it.
							if (null != maxAge && age > maxAge) {
								// skip as it's older than what we'll tolerate
								continue;
							}
							// if this one is older than something we found before
							// we reject this one as well
							if (null != bestOne && age > currentBestOneAge) {
								continue;
							}
							// the best one is this one!
							bestOne = aop;
							currentBestOneAge = age;
						}
					}
					cachedOps.close();
				}
				catch (final Exception e) {
					AsyncManagerImpl.LAZY.LOG.unableToReadFromCacheStorage(
							op.getCorrelationId(),
							e);
				}
			}
		}
		// don't fulfill anything until we've done all the stuff above and
		// found a 'best one'
		if (null != bestOne) {
			AsyncManagerImpl.LAZY.LOG.servicingRequestFromCache(bestOne.getCorrelationId());
		}
		return bestOne;
	}

	/**
	 * Expiration is based on the eviction time being earlier than the
	 * current time. Any op that we consider can't have an expiration time
	 * or have an expiration time in the future.
	 * 
	 * @param op
	 * @return true if the op is expired, false otherwise
	 */
	public static boolean isExpired(AsyncOp op) {
		final Date dt = op.getEvictionTime();
		// An op with no eviction time never expires. One whose eviction time equals the current
		// millisecond is not yet expired.
		if (null != dt && dt.getTime() < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * The age of an op is the number of millis since we completed it which
	 * is not necessarily the same as the eviction time.
	 * 
	 * @param op
	 * @return the age in millis
	 */
	public static long getAgeInMillis(AsyncOp op) {
		// Requires a completion time; findCachedOp only passes ops read back from the persisters.
		final Date dt = op.getCompletionTime();
		return System.currentTimeMillis() - dt.getTime();
	}

	/**
	 * Makes a hash key from the name, method name, parameter types and
	 * parameters of the operation.
	 * 
	 * @param hasher
	 * @param op
	 * @return hash string that is repeatable...
	 */
	public static String hash(Hasher hasher, AsyncOpWriteable op) {
		// The queue name is not part of the hash; findCachedOp filters on it separately.
		return hasher.hashOf(
				op.getName(),
				op.getMethodName(),
				op.getMethodParamTypes(),
				op.getParams());
	}

	@Override
	protected void notifyListeners(final boolean allowExpiredFuture) {
		// Each transient listener is told of each state at most once per request, keyed by the
		// state name and the listener's identity hash.
		final Runnable command = new Runnable() {

			@Override
			public void run() {
				final String state = getState().name();
				// notify the client locally
				if (null != options) {
					final StateListener listener = options.getTransientListener();
					if (null != listener
							&& alreadyNotified.add(state + System.identityHashCode(listener))) {
						try {
							listener.onStateChanged(AsyncRequestImpl.this);
						}
						catch (final Exception e) {
							AsyncManagerImpl.LAZY.LOG.swallowing(e);
							e.printStackTrace();
						}
					}
				}
				// notify the reliable listener
				final String listenerClassName = op.getListenerClassName();
				try {
					// The reliable listener is told of each state at most once per request.
					if (null != listenerClassName
							&& alreadyNotified.add(state + listenerClassName)) {
						// note that we can get listeners from the container or
						// we can just use reflection and construct them directly
						StateListener listener = null;
						// A listener from the services container is preferred. Otherwise the class
						// is loaded and built through its public no-argument constructor.
						final Services services =
								null == AsyncRequestImpl.this.services
										? null
										: AsyncRequestImpl.this.services.get();
						if (null != services) {
							try {
								listener =
										(StateListener) services.lookup(
												listenerClassName,
												null);
							}
							catch (final Exception e) {
								// don't care
							}
						}
						// if it's null then we couldn't find it, construct it
						if (null == listener) {
							final Class<?> c = Class.forName(listenerClassName);
							listener = (StateListener) c.newInstance();
						}
						// use the listener
						listener.onStateChanged(AsyncRequestImpl.this);
					}
				}
				catch (final Exception e) {
					// Any failure to find, build or call the reliable listener is logged and not
					// rethrown.
					AsyncManagerImpl.LAZY.LOG.unableToNotifyReliableListener(e);
				}
			}
		};
		// make sure this executes on the ui thread
		if (null == uiThreadExec) {
			// Without a UI thread executor the listeners run on the calling thread.
			command.run();
		}
		else {
			uiThreadExec.run(command);
		}
	}

	@Override
	public synchronized boolean started() {
		super.started();
		final Date now = new Date();
		// this determine whether we should continue to send this...for resumable
		// operations, they may not want to actually allow the server to send...
		final boolean keepGoing = maybeResumableOperation(now);
		// The request time is recorded only when there is an op persister; a write failure is
		// logged and the request still proceeds.
		if (null != opPersister) {
			// record the start time
			op.setRequestTime(now);
			try {
				opPersister.setAsyncOp(op);
			}
			catch (final Throwable t) {
				AsyncManagerImpl.LAZY.LOG.unableToRecordStartTime(op, t);
			}
		}
		// Returns false when the resumable op finished or paused, or when the outcome is already
		// set.
		return keepGoing && !isDone();
	}

	/**
	 * Since we got the app's op, look to see if it's a resumable operation. If it
	 * is, resume it and finish the task. If the resume doesn't want to continue
	 * then return false (we stop).
	 * 
	 * @param now
	 * @return true if the server should keep going, false otherwise
	 */
	protected boolean maybeResumableOperation(final Date now) {
		// A holder is used because the inner runnable cannot assign to a local variable.
		final SimpleReferenceWriteable<Boolean> keepGoing =
				new SimpleReferenceWriteable<Boolean>(true);
		// An op is resumable when its name is the ResumableOperation class name. Its params must
		// then be a SerializableComponent wrapping the operation.
		if (ResumableOperation.class.getName().equals(op.getName())) {
			AsyncManagerImpl.LAZY.LOG.resumingOperation(op.getCorrelationId());
			final SerializableComponent sc =
					SerializableComponent.class.cast(op.getParams());
			assert null != sc : "we must have a serializable component";
			final ResumableOperation<?> ro =
					ResumableOperation.class.cast(sc.getComponent());
			assert null != ro : "we must have a resumable operation";
			// on the proper context, resume
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try {
						// create a resumable context
						final ResumableContextImpl ctx =
								new ResumableContextImpl(
										op.getCreationTime(),
										op.getRequestTime());
						// invoke the operation and handle the semantics below
						final ResumableOperation.ResumeDirective directive = ro.resume(ctx);
						// dispatch on the return
						if (null == directive
								|| ResumableOperation.ResumeDirective.FINISHED == directive) {
							// always do this in case the resumable op didn't
							op.setCompletionTime(now);
							// done here, get the result
							@SuppressWarnings("unchecked")
							Object result = ro.getResult();
							set(result);
						}
						else {
							// Any directive other than FINISHED or null stores the updated
							// operation back into the params and tells the caller to stop.
							final SerializableComponent newSc =
									new SerializableComponent(ro);
							op.setParams(newSc);
							keepGoing.set(false);
						}
					}
					catch (final Throwable t) {
						// A failure during resume completes the request with that exception and
						// leaves keepGoing true.
						setException(t);
					}
				}
			};
			Context ctx = null;
			final String queueName = op.getQueueName();
			// we are doing resumable operations against
			// the no queue, we use this to know that we
			// are in a resumable op
			if (null == queueName || "no-queue".equals(queueName)) {
				// Only ops with no queue name, or on the "no-queue" queue, are resumed in a new
				// context tagged with TAG_IN_RESUMABLE_OP; others run in the caller's context.
				ctx =
						ctxSvc
								.createBuilder()
								.attribute(
										Context.Type.TRANSIENT,
										TAG_IN_RESUMABLE_OP,
										Boolean.TRUE)
								.build();
			}
			if (null == ctx) {
				// no context, re-use the incoming context
				runnable.run();
			}
			else {
				// create a new context, run it with that
				ctxSvc.runInContext(
						ctx,
						runnable);
			}
		}

		return keepGoing.get();
	}

	/**
	 * Removes the op from both persisters, deleting once when they are the same instance. It then
	 * wakes threads blocked in getThrowable and tells the listeners.
	 */
	public void evicted() {
		evict(opPersister, op);
		if (null != cachingPersister && cachingPersister != opPersister) {
			evict(cachingPersister, op);
		}
		// notify anyone waiting on the future to unblock
		synchronized (this) {
			notifyAll();
		}
		// notify the listeners that we were evicted
		notifyListeners(false);
	}

	public static void evict(MobileAsyncPersister persister, AsyncOpWriteable op) {
		final String correlationId = op.getCorrelationId();
		assert null != correlationId : "correlation id must be set";
		try {
			// delete it from the async op persister
			persister.deleteAsyncOp(correlationId);
		}
		catch (final Throwable t) {
			AsyncManagerImpl.LAZY.LOG.unableToEvict(op, t);
		}
	}

	@Override
	public synchronized void set(Object v) {
		// A second outcome is logged and dropped, for example when a resumable op has already set
		// its result.
		if (done) {
			AsyncManagerImpl.LAZY.LOG.alreadyDoneIgnoringResult(this);
		}
		else {
			super.set(v);
		}
	}

	public boolean isResumableOperation() {
		final AsyncOp op = getAsyncOp();
		return "".equals(op.getMethodName());
	}

	/**
	 * Blocks until the request is done and returns its failure, if any.
	 */
	@Override
	public Throwable getThrowable()
			throws InterruptedException,
			ExecutionException {
		// The wait also ends when a timed-out request is evicted (evicted() calls notifyAll), with
		// t still unset.
		if (!done) {
			synchronized (this) {
				while (!done && !isTimedOut()) {
					wait();
				}
			}
		}
		return t;
	}

	@Override
	public String getId() {
		final String id = op.getCorrelationId();
		assert null != id;
		return id;
	}

	@Override
	public Date getResultTime() {
		return op.getCompletionTime();
	}

	@Override
	public boolean isResultFromCache() {
		return isFromCache;
	}

	@Override
	public boolean isTimedOut() {
		return isRequestTimedOut() || isResultTimedOut();
	}

	/**
	 * @param op
	 * @return true if the push or poll is timed out
	 */
	public static boolean isTimedOut(AsyncOp op) {
		return isRequestTimedOut(op) || isResultTimedOut(op);
	}

	/**
	 * True if the request is timed out (its request expiry time has passed).
	 * 
	 * @param op
	 * @return true if the request is timed out, false otherwise
	 */
	public static boolean isRequestTimedOut(AsyncOp op) {
		final Date timeout = op.getRequestExpiryTime();
		if (null == timeout) {
			return false;
		}
		final long timeOutMillis = timeout.getTime();
		final long now = System.currentTimeMillis();
		// if the time out is before now, then the request has timed out
		if (timeOutMillis < now) {
			return true;
		}
		return false;
	}

	/**
	 * @param op
	 * @return true if the result of the operation is present and is timed out,
	 *         false otherwise - we return false if the eviction time or the
	 *         completion time is not set
	 * 
	 */
	public static boolean isResultTimedOut(AsyncOp op) {
		final Date timeout = op.getEvictionTime();
		final Date completionTime = op.getCompletionTime();
		// Both dates are required because, before finish runs, the eviction time can still hold a
		// relative duration, which compared with the clock would look long past.
		if (null == timeout || null == completionTime) {
			return false;
		}
		if (timeout.getTime() < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	public boolean isRequestTimedOut() {
		return isRequestTimedOut(op);
	}

	public boolean isResultTimedOut() {
		return isResultTimedOut(op);
	}

	@Override
	public Date getRequestExpiryTime() {
		return op.getRequestExpiryTime();
	}

	@Override
	public Date getResultExpiryTime() {
		// no result yet, so there is no result expiry
		if (null == op.getCompletionTime()) {
			return null;
		}
		return op.getEvictionTime();
	}

	@Override
	public String getQueueName() {
		return op.getQueueName();
	}

	@Override
	public String getToken() {
		// A token set on the call itself overrides the op's token.
		String token = super.getToken();
		if (null != token) {
			return token;
		}
		return op.getToken();
	}

	@Override
	public String getDescription() {
		return op.getDescription();
	}

	public AsyncOp getAsyncOp() {
		return op;
	}
}
