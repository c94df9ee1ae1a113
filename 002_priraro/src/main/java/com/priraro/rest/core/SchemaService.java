/*
 * A remotely accessible controller contract whose @Named GET operations return one resource schema
 * by entity type, the sorted resource schema set in two named forms, or the set of controller
 * schemas.
 */
package com.priraro.rest.core;

import com.priraro.common.api.RemoteAccessible;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;
import com.priraro.model.api.ResourceSchemaProvider;

import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.PathParam;

@Contract
@RemoteAccessible
public interface SchemaService extends Controller {
    @GET
    @Named("schemas")
    public ResourceSchemaProvider getSchema(@PathParam("entitytype") String resource);
    
    @GET
    @Named("entities.json")    
    public ResourceSchemaSet getAllEntities();
    
    @GET
    @Named("entities.js")
    public ResourceSchemaSet getAllEntitiesJavaScript();
    
    @GET
    @Named("controllers.json")
    public ControllerSchemaSet getAllControllers();
  
}
