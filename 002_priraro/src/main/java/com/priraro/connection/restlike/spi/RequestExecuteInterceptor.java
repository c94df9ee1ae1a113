package com.priraro.connection.restlike.spi;

import com.priraro.connection.restlike.MagnetRestLikeConnectionService;
import com.priraro.connection.restlike.Request;
import com.priraro.connection.restlike.RequestExecute;
import com.priraro.connection.restlike.Response;
import com.priraro.inject.Contract;

/**
 * May answer a request instead of the network.
 */
@Contract
public interface RequestExecuteInterceptor {

    /**
     * @return the response, or null when not handled (the request then goes to the network)
     */
    Response execute(MagnetRestLikeConnectionService connection, Request request, RequestExecute exec) throws Exception;
}
