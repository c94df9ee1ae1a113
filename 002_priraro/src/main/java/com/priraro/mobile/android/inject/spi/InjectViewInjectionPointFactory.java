package com.priraro.mobile.android.inject.spi;

import android.app.Activity;

import com.priraro.common.SimpleReference;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.core.api.Services;
import com.priraro.core.inject.InjectionPoint;
import com.priraro.core.inject.InjectionPointFactory;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.mobile.android.inject.InjectView;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class creates IPs for targets annotated with @{@link InjectView}.
 * The injected instances will look up the view based on the given identifier {@link InjectView#value()} via a call
 * to one of these methods: <p> {@link android.app.Activity#findViewById(int)}
 * <br> {@link ViewContainer#findViewById(int)}
 *
 */
@Singleton
@SupportedTargets(InjectView.class)
public class InjectViewInjectionPointFactory
    implements InjectionPointFactory {

  @Inject
  private Services services;

  /**
   * Holder class, so LOG is only looked up when LAZY is first touched, not when the factory class
   * loads.
   */
  static final class LAZY {
    public static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
  }

  /**
   * Create a new injection point if possible or return null.
   * This method can be invoked for each constructor, method, field, injectable instance, etc. of
   * a context.
   * @param target The component instance requiring this injection point or null if the context is
   * void of component instances. Can reference an actual target class or object instance.
   * @param targetDesc Optional description of the target in human readable format used for naming
   * injection points. This description need only be unique among the injectables of the context
   * in which the points are in. In other words, the name need only represent something unique for
   * the class in which the name is being generated - for example, a constructor, a field, a method.
   * Null would mean to use the <code>target</code>'s {@link Object#toString()} value.
   * @param contractNeeded The specific class requested as the contract for the injection point.
   * Supports simple generics - thus will also pass non-null value for regular classes.
   * @param genericContractNeeded Fully described type, including generics, if any, needed for the
   * injection point. Can be null if the {@code contractNeeded} is sufficient for identifying
   * the contract.
   * @param qualifiersNeeded Null or a set of non-null and non-zero length strings representing the
   * qualifiers requested by the contract of the injection point.
   * @param name Null or the name explicitly requested by the contract for the injection point.
   * @param namePreferred Null or a list of non-null and non-zero length strings representing the
   * named instance preference ordered from highest to lowest. When multiple candidates for
   * injection exist for a given contract and a name preference is not fulfilled, the given
   * <code>name</code> (if non-null) MUST be used to select from among the candidates. When both
   * <code>name</code> and <code>namePreferred</code> are null, no name preference must be applied.
   * @param isOptional If true, the injection point need not be found; otherwise an error will be
   * reported if false and the injection point cannot be found.
   * @param isRef Null for automatic detection of whether the injection point is of type
   * {@link Reference}, or true if the target required a promise or false if the edge need not be a
   * promise.
   * @return Null if no injection point can be created for this contract and target if the contract
   * needed cant be used with this point, or if the point has already been "provided" some other way
   * and thus cant be provided here. Non-null (and valid) if an injection point can be created.
   */
  @Override
  @SuppressWarnings("unchecked")
  public InjectionPoint create(final SimpleReferenceWriteable<?> componentTargetRef,
                               Object target, Object targetDesc,
                               Type contractNeeded, Type genericContractNeeded,
                               Set<String> qualifiersNeeded,
                               final String name,
                               List<String> namePreferred, boolean isOptional,
                               Boolean isRef) {

    // Stays null, meaning this factory offers no point, unless the component reference holds a
    // value, the target is a field or a one-parameter method, and the contract passes isValidIP.
    InjectionPoint ip = null;
    if (null != componentTargetRef &&
        null != componentTargetRef.get() &&
        AnnotatedElement.class.isInstance(target)) {

      // The assert runs only with assertions enabled; without them a target lacking @InjectView
      // fails with NullPointerException at iv.value().
      InjectView iv = AnnotatedElement.class.cast(target).getAnnotation(InjectView.class);
      assert null != iv;

      // The getter captures the component and id once but repeats the lookup on every get(), so a
      // deferred reference sees the view hierarchy as it is at that time.
      final Object component = componentTargetRef.get();
      final int id = iv.value();
      final SimpleReference<Object> viewGetter = new SimpleReference<Object>() {
        @Override
        public Object get() {
          Object view = null;
          // Activity is checked before ViewContainer; a component that is neither always yields a
          // null view.
          if (Activity.class.isInstance(component)) {
            view = Activity.class.cast(component).findViewById(id);
          } else if (ViewContainer.class.isInstance(component)) {
            view = ViewContainer.class.cast(component).findViewById(id);
          }
          return view;
        }
        @Override
        public Class<?> getType(){
          // Reports the component's class, not the view's type.
          return component.getClass();
        }
      };

      if (null != component) {
        if (Field.class.isInstance(target)) {
          // An explicit contract wins; the field's declared type only fills in a null.
          contractNeeded = null == contractNeeded ? Field.class.cast(target).getType()
              : contractNeeded;
          genericContractNeeded = null == genericContractNeeded ?
              Field.class.cast(target).getGenericType() : genericContractNeeded;
          if (InjectionPoint.isValidIP(contractNeeded)) {
            ip = new InjectionPoint(componentTargetRef,
                target, targetDesc, contractNeeded, genericContractNeeded,
                qualifiersNeeded, name, namePreferred, isOptional, isRef) {
              @Override
              public Exception injectFrom(Services services, Reference<?> regRef,
                      SimpleReferenceWriteable<Object> injecteeRef){
                // With an injectee reference the getter itself is handed over, so the lookup is
                // deferred. Otherwise Reference-typed targets get the getter and others get the
                // current view, and a null view leaves the target untouched. No exception is ever
                // returned from here.
                if (null != injecteeRef) {
                  injecteeRef.set(viewGetter);
                } else {
                  final Object val = isReference() ? viewGetter : viewGetter.get();
                  if (null != val) {
                    inject(val);
                  }
                }
                return null;
              }
            };
          }
        } else if (Method.class.isInstance(target)) {
          Method method = Method.class.cast(target);
          // Only single-parameter methods qualify; any other arity leaves ip null.
          if (1 == method.getParameterTypes().length) {
            contractNeeded = null == contractNeeded ? method.getParameterTypes()[0] : contractNeeded;
            genericContractNeeded = null == genericContractNeeded ?
                method.getGenericParameterTypes()[0]
                : genericContractNeeded;
            if (InjectionPoint.isValidIP(contractNeeded)) {
              ip = new InjectionPoint.MethodIP(componentTargetRef, method, targetDesc,
                  contractNeeded, genericContractNeeded,
                  qualifiersNeeded, name, namePreferred, isOptional, isRef) {
                @Override
                public Exception injectFrom(Services services, Reference<?> regRef,
                                            SimpleReferenceWriteable<Object> injecteeRef){
                  if (null != injecteeRef) {
                    injecteeRef.set(viewGetter);
                  } else {
                    final Object val = isReference() ? viewGetter : viewGetter.get();
                    if (null != val) {
                      inject(val);
                    }
                  }
                  return null;
                }
              };
            }
          }
        }

        // Eager lookup at creation time, so a required, non-reference point whose view is not yet
        // present fails now rather than at injection. Reference points skip this check because
        // their lookup is deferred.
        Object view = viewGetter.get();
        if (null == view && !isOptional && null != ip && !ip.isReference()) {
          // With no contract the message names the id instead, e.g. "<id: 42>".
          String contractNeededStr = null == contractNeeded ? "<id: " + id + ">" :
              contractNeeded.toString();
          // The services field must have been injected before create() can report a missing view.
          assert null != services;
          throw services.wasExpectedToBeFound(contractNeededStr, qualifiersNeeded, name, null);
        }
      }
    }
    return ip;
  }
}
