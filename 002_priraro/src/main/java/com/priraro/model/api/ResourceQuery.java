package com.priraro.model.api;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeExpression;
import com.priraro.attributes.api.AttributeOrdering;

import java.util.Collection;
import java.util.List;

/**
 * Which entities to select, which attributes and relations to return, in what order and pages.
 */
public interface ResourceQuery {

  /** Restricts the identity of the results (collection, type, domain, id), or null. */
  MagnetUri getFilter();

  /** The attributes to return; empty for all. */
  Collection<String> getAttributes();

  List<ProjectedRelation> getRelations();

  List<AttributeExpression> getExpressions();

  List<AttributeOrdering> getOrderings();

  /** -1 for no limit. */
  int getMaxResults();

  int getStartPos();

  int getPageSize();

  /** Whether every attribute is selected. */
  boolean isAll();
}
