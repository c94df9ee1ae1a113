package com.priraro.model.api;

/**
 * A relation to return with the results of a query, with the query applied to it.
 */
public interface ProjectedRelation {

  String getName();

  ResourceQuery getQuery();
}
