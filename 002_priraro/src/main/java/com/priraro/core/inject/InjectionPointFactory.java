package com.priraro.core.inject;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.inject.Contract;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

/**
 * Makes injection points for members carrying the annotation named by the factory's
 * {@code @SupportedTargets}.
 */
@Contract
public interface InjectionPointFactory {

    /**
     * @return a point for the target, or null when this factory does not serve it
     */
    InjectionPoint create(SimpleReferenceWriteable<?> componentTargetRef, Object target, Object targetDesc,
                          Type contractNeeded, Type genericContractNeeded, Set<String> qualifiersNeeded,
                          String name, List<String> namePreferred, boolean isOptional, Boolean isRef);
}
