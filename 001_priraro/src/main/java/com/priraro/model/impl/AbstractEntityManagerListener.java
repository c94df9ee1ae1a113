package com.priraro.model.impl;

import com.priraro.api.MagnetUri;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.context.api.Context;
import com.priraro.context.api.ContextBuilder;
import com.priraro.context.api.ContextService;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceManager;
import com.priraro.spi.InvocationContext;
import com.priraro.spi.ProviderEvent;
import com.priraro.spi.ServiceListener;

import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;

/**
 * Base class for interceptors that are listeners to changes in ResourceManager
 * and its related components.
 */
public abstract class AbstractEntityManagerListener implements ServiceListener<ResourceManager> {


  /**
   * Holder class: msgs is created on first use of LAZY, not when this class loads.
   */
  private static class LAZY {
    static final LogMessages msgs = PlatformLogMessages.get(LogMessages.class);
  }


  /**
   * Defines the tag within a Context that stores the InvocationContext of interest.
   * If not set, then invocation context can be taken from the getInvocationContext call on this.
   */
  public static String TAG_INVOCATION_CONTEXT = "ictx";

  /**
   * Defines the tag within a Context that stores the ProviderEvent of interest.
   * If not set, then provider event can be taken from the getProviderEvent call on this.
   */
  public static String TAG_PROVIDER_EVENT = "pevt";

  //---------------------------------------------------------------
  // fields

  /**
   * Resource Manager instance used to execute the callback when event callback has to be dispatched.
   */
  protected abstract ResourceManager getDelegate();

  @Inject
  private ContextService ctxService;

  //---------------------------------------------------------------
  // Context objects access helper methods

  @SuppressWarnings("unchecked")
  protected InvocationContext<ResourceManager> getInvocationContext() {
    // Only meaningful while a delegate runs in the context built by onResultEvent, which stores
    // the invocation under this tag.
    Context ctx = ctxService.getCurrentContext();
    return (InvocationContext<ResourceManager>) ctx.getFirstAttribute(Context.Type.TRANSIENT, TAG_INVOCATION_CONTEXT);
  }

  protected ProviderEvent getProviderEvent() {
    Context ctx = ctxService.getCurrentContext();
    return (ProviderEvent) ctx.getFirstAttribute(Context.Type.TRANSIENT, TAG_PROVIDER_EVENT);
  }

  //---------------------------------------------------------------
  // Overridable methods for initialization

  /**
   * @return set of entity class that are of interest for the listener.
   */
  protected Set<Class<? extends Resource>> getEntityTypesOfInterest() {
    // An empty set matches no Resource; returning null instead makes isOfInterest accept every
    // Resource.
    return Collections.emptySet();
  }

  /**
   * @return set of MagnetUris that are of interest for the listener.
   */
  protected Set<MagnetUri> getMagnetUrisOfInterest() {
    // An empty set matches no MagnetUri; returning null accepts every MagnetUri.
    return Collections.emptySet();
  }

  /**
   * Called by the Platform when invocation result is returned. Filters the event and,
   * if it is of interest, dispatches the call to the delegate.
   *
   * @param iCtx the original invocation context.
   * @param evt  The event that holds result information.
   */
  public void onResultEvent(final InvocationContext iCtx, ProviderEvent evt) {
    final ResourceManager delegate = getDelegate();
    // Without a delegate every event is dropped.
    if (null == delegate) {
      return;
    }

    // Need to call listener only on success of operation.
    if (!evt.wasSuccessful()) {
      return;
    }

    // getTarget is compared as a class, so a target that is ResourceManager or any subtype passes.
    if (!ResourceManager.class.isAssignableFrom(iCtx.getTarget())) {
      // this may not be our target.
      return;
    }

    // User that called resource manager
    MagnetUri initiator = null;

    // Need to check if user of interest
    Context ctx = iCtx.getContext();
    // A missing context or user is only logged; initiator stays null and is still offered to
    // isUserInitiatorOfInterest.
    if (null == ctx) {
      LAZY.msgs.expectedToHaveContextAndUser("context");
    } else {
      initiator = ctx.getUserUri();
      if (null == initiator) {
        LAZY.msgs.expectedToHaveContextAndUser("user");
      }
    }

    // Are we interested in the returned value and initiator?
    if (!(isOfInterest(iCtx, evt) && isUserInitiatorOfInterest(initiator))) {
      return;
    }

    // Create context and call the delegate
    ContextBuilder cb = ctxService.createBuilder();
    // Stored under the public tags so the delegate can read them back through getInvocationContext
    // and getProviderEvent.
    cb.attribute(Context.Type.TRANSIENT, TAG_INVOCATION_CONTEXT, iCtx);
    cb.attribute(Context.Type.TRANSIENT, TAG_PROVIDER_EVENT, evt);
    Context newCtx = cb.build();
    ctxService.runInContext(newCtx, new Runnable() {
      @Override
      public void run() {
        // Any failure from the delegate call is logged here and not rethrown to the caller of
        // onResultEvent.
        try {
          // The delegate receives the original Method and arguments, so it must be an instance of
          // that method's declaring class.
          iCtx.getMethod().invoke(delegate, iCtx.getParameters());
        } catch (Exception e) {
          LogMessages msgs = PlatformLogMessages.get(LogMessages.class);
          msgs.errorInvokingDelegate(e);
        }
      }
    });
  }

  /**
   * Verify if the user is of interest.
   *
   * @param initiator the user uri.
   * @return true if is of interest, false otherwise.
   */
  protected boolean isUserInitiatorOfInterest(MagnetUri initiator) {
    // The default accepts every initiator, including null.
    return true;
  }

  /**
   * Verify if entity (resource node) is of interest to the listener.
   * Tries to see if the result or the parameter is of interest
   *
   * @param iCtx the original invocation context.
   * @param evt  The event that holds result information.
   * @return true if the return of the operation is of interest, false otherwise.
   */
  protected boolean isOfInterest(InvocationContext iCtx, ProviderEvent evt) {

    // Anything thrown while reading or checking the result is wrapped in PlatformRuntimeException;
    // the parameter checks below are not wrapped.
    try {
      if (isOfInterest(evt.getResult())) {
        return true;
      }
    } catch (Throwable e) {
      throw new PlatformRuntimeException(e);
    }

    // Parameters are checked only when the result is not of interest; a null array counts as no
    // parameters.
    Object[] params = iCtx.getParameters();
    if (params != null) {
      for (Object o : iCtx.getParameters()) {
        if (isOfInterest(o)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Verify if a resource is of interest to the listener.
   *
   * @param obj the potential result or parameter of invocation.
   * @return true if is of interest, false otherwise.
   */
  protected boolean isOfInterest(Object obj) {
    // Null is never of interest, even when the interest sets are null.
    if (null == obj) {
      return false;
    }

    // Is this a resource?
    if (Resource.class.isAssignableFrom(obj.getClass())) {

      // Are we interested in this resource?
      Set<Class<? extends Resource>> set = getEntityTypesOfInterest();
      if (null == set) {
        return true;
      }

      for (Class<? extends Resource> ec : set) {
        // Subclasses and implementations of a listed type also match.
        if (ec.isAssignableFrom(obj.getClass())) {
          return true;
        }
      }

      // Or, is this a magnet uri?
    } else if (MagnetUri.class.isAssignableFrom(obj.getClass())) {

      // Are we interested in this entity uri?
      Set<MagnetUri> set = getMagnetUrisOfInterest();
      if (null == set) {
        return true;
      }
      for (MagnetUri uri : set) {
        // The listed URI is the receiver of matches and the candidate is its argument.
        if (uri.matches(MagnetUri.class.cast(obj))) {
          return true;
        }
      }
    }

    // Objects that are neither Resource nor MagnetUri never match.
    return false;
  }

  @Override
  public String getVersion() {
    return "1.0.0-SNAPSHOT";

  }

  @Override
  public Set<Class<?>> getSupportedTargets() {
    return null;
  }
}
