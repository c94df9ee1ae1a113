/*
 * Declares the injectable contract for building Controller instances that send their calls through
 * a given rest-like connection service and connection manager. The overloads differ in whether the
 * caller supplies the controller interface, a ControllerSchema, or both.
 */
package com.priraro.rest.client.api;

import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.spi.Controller;
import com.priraro.inject.Contract;

@Contract
/**
 * Factory that builds Controller instances bound to a rest-like connection service.
 */
public interface ControllerFactory {

    <T extends Controller> T getController(Class<T> controllerType,
                                       MagnetRestLikeConnectionService connectionService, ConnectionManager cm);

    <T extends Controller> T getController(Class<T> controllerType, ControllerSchema schema,
                                               MagnetRestLikeConnectionService connectionService, ConnectionManager cm);
    /**
     * Schema-only form: the caller gets back the untyped Controller and must cast it to the
     * interface the schema describes.
     */
    Controller getController(ControllerSchema schema, MagnetRestLikeConnectionService connectionService, ConnectionManager cm);

}
