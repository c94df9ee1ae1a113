package com.priraro.async.spi;

import com.priraro.async.Constraint;
import com.priraro.async.StateListener;
import com.priraro.common.api.Resetable;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The client side Async Manager.
 * <p/>
 * <p> For now, the same class is used on the server side. The reason for that is that due to the problems with
 * server-based waiting for dependency checks, a certain class of async operations cannot be resumable. This is
 * actually a blessing in disguise -- they are all retriable. Which is what an operation is when it's
 * started on a client, fails on network connectivity, comes back online, gets restarted on the backend etc.
 * <p/>
 * <p> For the reason described above, we are leveraging server defaults when the enqueue is done on the backend by a
 * controller. However, the reliable call get annotations for timeout etc, which gives the user a level of
 * control.
 */
@Contract
public interface AsyncManager extends Runnable, Resetable {
  /**
   * The queue name that getQueueName and cancelAllPendingRequests use for the default,
   * no-constraint queue. Because it is an ordinary string, a queue explicitly named "no-queue" is
   * indistinguishable from the default one.
   */
  public static final String NO_QUEUE = "no-queue";


  /**
   * Interface to prepare the operation for asynchronous execution.
   * E.g. marking the fields with reliable annotations etc.
   *
   * @param <T> the type to prepare
   */
  static interface Preparer<T extends Controller> {
    /**
     * Receives the controller from prepareAndEnqueue on the client side before anything is
     * marshalled. Whatever it sets on the controller is what gets captured for the enqueued
     * execution.
     */
    public void prepare(T controller);
  }

  /**
   * The options to invoke the asynchronous operation with.
   */
  static interface Options {
    /**
     * Use the provided variable to track this operation.
     *
     * @param token the variable to check for later on.
     * @return this for fluency.
     */
    public Options token(String token);

    /**
     * Use durable storage to track this operation. Depending on the implementation, this may
     * persist the call where communication was lost and execute it later (as the operation will
     * be persisted).
     *
     * @param reliable use durable storage to track this call.
     * @return this for fluency.
     */
    public Options reliable(boolean reliable);

    /**
     * If this operation fails, it can be resumable (must be implemented as a ResumableOperation),
     * then it will re-execute the operation where it's history was last saved at the next
     * opportunity.
     *
     * @param reliableOperation use durable execution
     * @return this for fluency
     */
    public Options reliableOperations(boolean reliableOperation);

    /**
     * If true, then cache the result (if applicable) when available.
     *
     * @param reliableCaching put the call result in the cache if available.
     * @return this for fluency.
     */
    public Options reliableCaching(boolean reliableCaching);

    /**
     * Specify a durable StateListener to listen on via the provided classes' newInstance method.
     * A StateListener listens for State changes for an AsyncOperation.
     * Note that any listener must be on the classpath and an implicit constructor must exist.
     *
     * @param listener the class to create an instance of as a listener
     * @return this for fluency
     */
    public <T extends StateListener> Options listener(Class<T> listener);

    /**
     * A transient listener that is valid only for the duration of the application.
     *
     * @param listener the listener instance to use to listen on
     * @return this for fluency
     */
    public Options transientListener(StateListener listener);

    /**
     * Allow the call to accept a cached value if there is one available.
     *
     * @param accept the value indicating whether or not to accept the cached value
     * @return this for fluency.
     */
    public Options acceptCachedValue(boolean accept);

    /**
     * If acceptCachedValue was set to true, then this option applies a max age that the cache value
     * can be used for. If it's beyond the age expressed, then this cached value will not be
     * used. If a cached value does not exist, but was requested, or if the age exceeded it does
     * not raise an exception, but continues processing as it normally would.
     *
     * @param age  the age to compare against
     * @param unit the unit to apply
     * @return this for fluency
     */
    public Options acceptCachedValueToAge(Long age, TimeUnit unit);

    /**
     * If a limited set of resources will be tapped for this request, then create a named queue so
     * that all actions on this named queue can be changed at once.
     *
     * @param name the name of the queue
     * @return this for fluency
     */
    public Options queueName(String name);

    /**
     * A short description of this operation.
     *
     * @param desc the description
     * @return this for fluency
     */
    public Options description(String desc);

    /**
     * A class name to a class that implements a Constraint class. The name, when going to the
     * backend, will resolve to that Constraint classes default implementation, unless the framework
     * has bound the name to a different implementation.
     *
     * @param <T> the type of the constraint class
     * @return this for fluency
     */
    public <T extends Constraint> Options constraint(Class<T> constraint);

    /**
     * Allow the request to fail fast if the executor restrictions against the constraint do not
     * allow the request to go out for whatever reason (eg: more than one cellular call in
     * progress). Request-based restrictions and request-after time are not included in this result
     * (since those are only predictors, not restrictions). This option only applies to
     * reliableRequest for non-durable operations.
     *
     * @param failFast flag indicating that the request should fail if it violated the executor's
     *                 constraint restrictions
     * @return this for fluency
     */
    public Options failFastOnConstraintNotAllowed(boolean failFast);

    /**
     * The amount of time allowed from the time that the call leaves the client until the time it is
     * returned from the server. After that timeout is surpassed, it will be marked as
     * TIMED_OUT.
     *
     * @return this for fluency
     */
    public Options requestTimeout(Long timeout, TimeUnit unit);

    /**
     * The amount of time allowed from the initiation of the call to the time when a result should be
     * available. After this timeout is surpassed, it will be marked as TIMED_OUT. If the call is a
     * reliable call, {@link #requestTimeout} should be considered separately.
     *
     * @return this for fluency
     */
    public Options resultTimeout(Long timeout, TimeUnit unit);
  }

  /**
   * Allow the caller to prepare the operation for asynchronous execution.
   * E.g. marking the fields with reliable annotations etc.
   * The prepare method is called on the client side first, and if the result is enqueued execution, the
   * marshalled operation is used to execute the original asynchronous operation
   *
   * @param preparer the preparer to prepare the calling object for asynchronous execution
   * @return the {@link AsyncRequest} that can be used to peek at the status of this call.
   */
  public <T extends Controller> AsyncRequest prepareAndEnqueue(Class<T> controllerClass, Preparer<T> preparer);

  /**
   * Allow the caller to prepare the operation for asynchronous execution.
   * E.g. marking the fields with reliable annotations etc.
   * The prepare method is called on the client side first, and if the result is enqueued execution, the
   * marshalled operation is used to execute the original asynchronous operation
   *
   * @param preparer the preparer to prepare the calling object for async execution.
   * @param ops      the options enumerating things like correlation id, max negotiate time, etc.
   * @return the {@link AsyncRequest} that can be used to peek at the status of this call.
   */
  public <T extends Controller> AsyncRequest prepareAndEnqueue(Class<T> controllerClass, Preparer<T> preparer, Options ops);

  /**
   * @return a controller ready to be used for prepareAndEnqueue, i.e. constructed with the arguments to be
   *         passed for the asynchronous execution. The object is still Dynamic, i.e. does not have the
   *         asynchronous calling intercepters.
   */
  public <T extends Controller> T prepare(Class<T> controllerClass);

  /**
   * @return a controller ready to be used for prepareAndEnqueue, i.e. constructed with the arguments to be
   *         passed for the asynchronous execution. The object is still Dynamic, i.e. does not have the
   *         asynchronous calling intercepters.
   */
  public <T extends Controller> T prepare(Class<T> controllerClass, String actionName);

  /**
   *
   * @param <V> the result type of the operation.
   * @param <T> the resume operation type.
   * @return a local (non-enqueued) resume operation.
   */
  public <V, T extends ResumableOperation<V>> T prepareLocalResumableOperation(Class<T> operationClass);

  /**
   * Enqueue a resumable operation provided the operation only has non-complex arguments, i.e.
   * arguments that can be marshalled into a Data read out of the db. Save the operation to enqueue
   * and execute in the future with the given options.
   * <p/>
   * This is an error when the argument is complex (the method takes a FoundationObject, a File, an
   * array etc).
   *
   * @param operation the {@link ResumableOperation} to enqueue for later execution.
   * @param ops       the options enumerating things like correlation id, max negotiate time, etc.
   * @return the {@link AsyncRequest} that can be used to peek at the status of this call.
   */

  public <V, T extends ResumableOperation<V>> AsyncRequest enqueue(T operation, Options ops);

  /**
   * Enqueue a resumable operation provided the operation only has primitive or non-complex objects,
   * and save the operation to enqueue and execute in the future.
   * <p/>
   * This is an error when the argument is complex (the method takes a FoundationObject, a File, an
   * array etc).
   *
   * @param operation the {@link ResumableOperation} to eneuque for later processing.
   * @return the {@link AsyncRequest} that can be used to peek at the status of this call.
   */
  public <V, T extends ResumableOperation<V>> AsyncRequest enqueue(T operation);

  /**
   * Enqueue a prepared Controller provided the operation only has non-complex arguments, i.e.
   * arguments that can be marshalled into a Data read out of the db. Save the operation to enqueue
   * and execute in the future with the default options.
   * <p/>
   * This is an error when the argument is complex (the method takes a FoundationObject, a File, an
   * array etc).
   * <p/>
   * The controller must have been 'prepared' first by calling {@link #prepare} or the arguments will not have been captured.
   * <p/>
   * The controller will become 'dynamic' as part of the enqueuing process and will have no further
   * effect once enqueued.
   *
   * @param controller the assigned controller to enqueue.
   * @return the {@link AsyncRequest} that can be used to peek at the status of this call.
   */
  public <T extends Controller> AsyncRequest enqueue(T controller);

  /**
   * Enqueue a prepared Controller provided the operation only has non-complex arguments, i.e.
   * arguments that can be marshalled into a Data read out of the db. Save the operation to enqueue
   * and execute in the future with the provided options.
   * <p/>
   * This is an error when the argument is complex (the method takes a FoundationObject, a File, an
   * array etc).
   * <p/>
   * The controller must have been 'prepared' first by calling {@link #prepare} or the arguments will not have been captured.
   * <p/>
   * The controller will become 'dynamic' as part of the enqueuing process and will have no further
   * effect once enqueued.
   *
   * @param controller the assigned controller to enqueue.
   * @param ops        the options enumerating things like correlation id, max negotiate time, etc.
   * @return the {@link AsyncRequest} that can be used to peek at the status of this call.
   */
  public <T extends Controller> AsyncRequest enqueue(T controller, Options ops);

  /**
   * Get the Configuration to use to modify the policies associated with this specific queue. Typically
   * values such as timeout are applied at the queue level, but can be overridden on a per-asynchronous
   * basis.
   *
   * @param queueName the queue name to get the AsyncManagerConfigPreferences associated with it.
   * @return the config related to the named queue.
   */
  public AsyncManagerConfigPreferences getConfig(String queueName);

  /**
   * This method will clear all configurations for all queues this manager knows about, including
   * those applied to the default queue.
   */
  public void clearAllConfigurations();

  /**
   * Create an empty Options to set the enqueue parameters for.
   *
   * @return an empty Options object.
   */
  public Options createOptions();

  /**
   * Get a unmodifiable collection of all of the requests inspected/picked up by this asynchronous calls
   * manager.
   *
   * @return a Collection of {@link AsyncRequest}s.
   */
  public Collection<AsyncRequest> getAllPendingRequests();

  /**
   * Get the collection of all the requests inspected/picked up by the provided queue's asynchronous
   * calls manager.
   *
   * @param queueName the queue name to retrieve the enqueued objects associated with
   * @return a Collection of {@link AsyncRequest}s.
   */
  public List<AsyncRequest> getAllPendingRequests(String queueName);

  /**
   * Given the id, provide a AsyncRequest.
   *
   * @param id the call id for a call that is being processed by this call manager.
   * @return an AsyncRequest pretending to be a Future that can be used to query the status of the call.
   */
  public AsyncRequest getRequest(String id);

  /**
   * Get the future result of this asynchronous call based on the id
   *
   * @param id the id of the asynchronous call.
   * @return the future, which you can release the thread and resume later.
   */
  public <T> Future<T> getFutureResult(String id);

  /**
   * Get the future result of this asynchronous call based on the Call
   *
   * @param <T> the type of the future to be returned.
   * @return the future, which you can release the thread and resume later.
   */
  public <T> Future<T> getFutureResult(AsyncRequest call);

  /**
   * Cancel all dispatched actions running against the mag:// and cancelled them for all resources by
   * notifying the waiting datastore, retrieve, update, delete methods of them being cancelled. The
   * tasks do dependency clean up to splice out the chain, and compensate for it with the compensate
   * methods for all cancelled classes.
   */
  public void cancelAllPendingRequests();

  /**
   * Cancel all dispatched actions running against the mag:// and cancel them for the provided
   * queueName by notifying the waiting datastore, retrieve, update, delete methods of them being
   * cancelled. The tasks do dependency clean up to splice out the chain, and compensate for it with
   * the compensate methods for all cancelled classes.
   *
   * @param queueName The queueName to cancel all pending request for, otherwise AsyncManager.NO_QUEUE
   * for the no limits queue
   */
  public void cancelAllPendingRequests(String queueName);

  /**
   * Takes no queue name, unlike cancelAllPendingRequests and getAllPendingRequests, and is
   * separate from clearAllConfigurations, which drops the per-queue settings.
   */
  public void clearCache();

  /**
   * Redeclared from Resetable, so implementations must provide it as part of this contract.
   */
  @Override
  public void reset();

  /**
   * Inherited from Runnable, so a manager can be handed directly to a Thread or an Executor to
   * drive its processing.
   */
  @Override
  public void run();

}
