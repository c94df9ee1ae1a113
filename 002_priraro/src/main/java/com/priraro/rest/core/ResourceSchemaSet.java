/*
 * Holds resource schema providers in a set sorted by the type of each provider's attribute schema.
 */
package com.priraro.rest.core;

import com.priraro.model.api.ResourceSchemaProvider;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class ResourceSchemaSet {
  private Set<ResourceSchemaProvider> schemas;
  
  public ResourceSchemaSet(Collection<ResourceSchemaProvider> schemas) {
    // The comparator decides both order and uniqueness: two providers whose attribute schema types
    // compare equal count as one entry, and addAll keeps whichever was added first.
    this.schemas = new TreeSet<ResourceSchemaProvider>(new Comparator<ResourceSchemaProvider>() {

      @Override
      public int compare(ResourceSchemaProvider o1, ResourceSchemaProvider o2) {        
        return o1.getAttributeSchema().getType().compareTo(o2.getAttributeSchema().getType());
      }
    });
    this.schemas.addAll(schemas);
  }

  public Set<ResourceSchemaProvider> getSchemas() {
    return schemas;
  }
}
