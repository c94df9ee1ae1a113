package com.priraro.model.api;

import com.priraro.attributes.api.ComparisonOperator;

/**
 * Builds a query on one entity type.
 */
public interface ResourceQueryBuilder {

  ResourceQueryBuilder where(String attribute, ComparisonOperator operator, Object value);

  ResourceQueryBuilder pageSize(int pageSize);

  ResourceQuery build();
}
