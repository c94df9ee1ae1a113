package com.priraro.model.impl.attributes;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeExpression;
import com.priraro.attributes.api.AttributeOrdering;
import com.priraro.attributes.api.ComparisonOperator;
import com.priraro.model.api.ProjectedRelation;
import com.priraro.model.api.ResourceQuery;
import com.priraro.model.api.ResourceQueryBuilder;
import com.priraro.model.api.ResourceSchemaManager;
import com.priraro.model.api.ResourceSchemaProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a query on the type of a schema provider (any type when the provider is null); the
 * attributes named must belong to that type.
 */
public class ResourceQueryBuilderImpl implements ResourceQueryBuilder {
  private final ResourceSchemaProvider provider;
  private final Query query = new Query();

  public ResourceQueryBuilderImpl(ResourceSchemaManager schemaManager, ResourceSchemaProvider provider) {
    this.provider = provider;
  }

  private String checked(String attribute) {
    if (provider != null && provider.getAttributeSchema().getTypeForAttributeName(attribute) == null) {
      throw new IllegalArgumentException("No attribute " + attribute + " in " + provider.getAttributeSchema().getType());
    }
    return attribute;
  }

  @Override
  public ResourceQueryBuilder where(String attribute, ComparisonOperator operator, Object value) {
    query.expressions.add(new AttributeExpression(checked(attribute), operator, value));
    return this;
  }

  @Override
  public ResourceQueryBuilder pageSize(int pageSize) {
    query.pageSize = pageSize;
    return this;
  }

  @Override
  public ResourceQuery build() {
    return query;
  }

  private static class Query implements ResourceQuery {
    final List<String> attributes = new ArrayList<>();
    final List<AttributeExpression> expressions = new ArrayList<>();
    final List<AttributeOrdering> orderings = new ArrayList<>();
    int maxResults = -1;
    int startPos;
    int pageSize = 10;

    @Override
    public MagnetUri getFilter() {
      return null;
    }

    @Override
    public Collection<String> getAttributes() {
      return attributes;
    }

    @Override
    public List<ProjectedRelation> getRelations() {
      return new ArrayList<>();
    }

    @Override
    public List<AttributeExpression> getExpressions() {
      return expressions;
    }

    @Override
    public List<AttributeOrdering> getOrderings() {
      return orderings;
    }

    @Override
    public int getMaxResults() {
      return maxResults;
    }

    @Override
    public int getStartPos() {
      return startPos;
    }

    @Override
    public int getPageSize() {
      return pageSize;
    }

    @Override
    public boolean isAll() {
      return attributes.isEmpty();
    }
  }
}
