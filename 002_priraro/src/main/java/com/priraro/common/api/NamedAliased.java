package com.priraro.common.api;

import java.util.List;

/**
 * Names a service can be looked up by, given by the instance instead of {@code @NamedAlias}.
 */
public interface NamedAliased {

    List<String> getNameAliases();
}
