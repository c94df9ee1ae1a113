package com.priraro.android.mms;

import com.priraro.android.mms.exception.MobileRuntimeException;
import com.priraro.android.mms.exception.SchemaException;
import com.priraro.android.mms.utils.logger.Log;
import com.priraro.async.AsyncController;
import com.priraro.controller.spi.Controller;
import com.priraro.core.NanoServices;
import com.priraro.model.api.ResourceSchemaProvider;

import java.util.ArrayList;

/**
 * Controller access. Use this directly or via convenience manager methods.
 *
 */
public class ControllerManager extends AbstractManager {

    private static final String LOG_TAG = ControllerManager.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final String CONTROLLER_SERVICE_NOT_FOUND = "Failed to get instance of controller service";
    private static final String MISSING_MODEL_MARSHALLER_CLASS = "Missing object model marshaller class";
    private static final String FAILED_INIT_MODEL_MARSHALLER_CLASS = "Failed to initialize object model marshaller class";

    /**
     * Entry point to lookup an AsyncController proxy
     * 
     * @param clazz class to attempt to retrieve from the locator
     * @return proxy implementation from the configured locator.
     */
    @SuppressWarnings("unchecked")
    public <T extends AsyncController> T lookupAsyncControllerProxy(Class<T> clazz) {
        // Both proxy lookups need the kernel started by MagnetMobileClient.getInstance. Without it
        // they throw MICROKERNEL_IS_NOT_STARTED.
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        if (sNanoServices == null) {
            throw new MobileRuntimeException(MagnetMobileClient.MICROKERNEL_IS_NOT_STARTED);
        }

        try {
            // Proxies are looked up under the "rest" alias.
            return sNanoServices.lookup(clazz, "rest");
        } catch (Exception ex) {
            // Wrapped in the unchecked MobileRuntimeException because this method declares no
            // checked exception. lookupControllerProxy throws SchemaException directly instead.
            throw new MobileRuntimeException(new SchemaException(CONTROLLER_SERVICE_NOT_FOUND, ex));
        }
    }

    /**
     * Entry point to lookup an Controller proxy
     * 
     * @param clazz class to attempt to retrieve from the locator
     * @return proxy implementation from the configured locator.
     */
    @SuppressWarnings("unchecked")
    public <T extends Controller> T lookupControllerProxy(Class<T> clazz) throws SchemaException {
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        if (sNanoServices == null) {
            throw new MobileRuntimeException(MagnetMobileClient.MICROKERNEL_IS_NOT_STARTED);
        }
        try {
            return sNanoServices.lookup(clazz, "rest");
        } catch (Exception ex) {
            throw new SchemaException(CONTROLLER_SERVICE_NOT_FOUND, ex);
        }
    }

    /**
     * Initialize and register model in nanoservices
     * 
     * @param clazz ResourceSchemaProvider class for the object model
     * @param modelName name of the object model / controller interface name
     * @throws SchemaException if there was a problem resolving a designated model schema
     */
    @SuppressWarnings("unchecked")
    private void initModelSchema(Class<? extends ResourceSchemaProvider> clazz, String modelName) throws SchemaException {
        NanoServices sNanoServices = NanoServices.getGlobalInstance();
        if (sNanoServices == null) {
            throw new MobileRuntimeException(MagnetMobileClient.MICROKERNEL_IS_NOT_STARTED);
        }
        ResourceSchemaProvider result = null;
        try {
            // A failed lookup is taken to mean "not registered yet". It is logged and registration
            // goes ahead instead of failing.
            result = sNanoServices.lookup(clazz, modelName);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "SchemaProvider not yet registered. Will attempt to register it");
        }
        // Each model name is registered at most once; an existing provider is reused as is.
        if (result != null) {
            // already registered and initialized.
            return;
        }
        try {
            ResourceSchemaProvider p = sNanoServices.createAndInitialize(clazz);
            // register it
            ArrayList<String> alias = new ArrayList<String>();
            alias.add(modelName);
            ArrayList<String> serviceName = new ArrayList<String>();
            serviceName.add(ResourceSchemaProvider.class.getName());
            // The model name is the alias and the ResourceSchemaProvider interface name is the
            // service name. This lets the lookup by modelName above find the provider on the next
            // call.
            sNanoServices.register(p, alias, serviceName, true, null);
        } catch (Exception ex) {
            // Any failure in creating, initializing or registering the provider is reported as
            // SchemaException.
            throw new SchemaException(FAILED_INIT_MODEL_MARSHALLER_CLASS, ex);
        }
    }

    /**
     * Initialize the ModelMarshaller if not already initialized and confirm that other needed classes are present at
     * runtime
     * 
     * @throws SchemaException if there was a problem resolving a designated model schema
     */
    @SuppressWarnings("unchecked")
    private void initModel(String modelName) throws SchemaException {
        // The provider class name is the model name plus a suffix, so "com.example.Foo" becomes
        // "com.example.FooSchemaProvider". Class.forName needs the fully qualified name.
        String className = modelName + "SchemaProvider";
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new SchemaException(MISSING_MODEL_MARSHALLER_CLASS, ex);
        }
        // A class that exists but is not a ResourceSchemaProvider is passed over without error.
        if (ResourceSchemaProvider.class.isAssignableFrom(clazz)) {
            initModelSchema((Class<? extends ResourceSchemaProvider>) clazz, modelName);
        }
    }
}
