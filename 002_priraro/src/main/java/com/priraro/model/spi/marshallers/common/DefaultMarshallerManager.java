package com.priraro.model.spi.marshallers.common;

import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.inject.NamedAlias;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;

import java.util.Arrays;
import java.util.List;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Picks, among the registered marshallers, one whose {@code @NamedAlias} names the media type
 * (parameters such as "; charset" ignored) and whose {@code @SupportedTargets} holds the class or
 * the closest supertype of it.
 */
@Singleton
public class DefaultMarshallerManager implements MarshallerManager {

  @Inject
  protected List<Reference<Marshaller>> marshallers;

  @Override
  @SuppressWarnings("unchecked")
  public <T> Marshaller<T> getMarshaller(Class<?> type, String mediaType) {
    String media = mediaType == null ? null : mediaType.split(";")[0].trim();
    // A multipart/related body carries its entity as a JSON part (EntityMessageBodyWriter).
    media = "multipart/related".equals(media) ? "application/json" : media;
    Marshaller<?> best = null;
    Class<?> bestTarget = null;
    for (Reference<Marshaller> ref : marshallers) {
      Marshaller<?> m = ref.get();
      NamedAlias aliases = m.getClass().getAnnotation(NamedAlias.class);
      SupportedTargets targets = m.getClass().getAnnotation(SupportedTargets.class);
      if (targets == null || media != null && (aliases == null || !Arrays.asList(aliases.value()).contains(media))) {
        continue;
      }
      for (Class<?> target : targets.value()) {
        if (target.isAssignableFrom(type) && (bestTarget == null || bestTarget.isAssignableFrom(target))) {
          best = m;
          bestTarget = target;
        }
      }
    }
    return (Marshaller<T>) best;
  }
}
