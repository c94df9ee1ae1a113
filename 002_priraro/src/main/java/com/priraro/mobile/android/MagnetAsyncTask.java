/*
 * Gives an async task its own managed services for a single run. execute starts them before
 * handing off to the superclass. Either onCancelled or onPostExecute then calls stop, which clears
 * the field, so only the first of those two stops the services.
 */
package com.priraro.mobile.android;

import android.os.AsyncTask;

import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.api.Reference;
import com.priraro.core.ManagedServices;
import com.priraro.inject.Dynamic;
import com.priraro.inject.ExternalContracts;

/**
 * Abstract class to allow an AsyncTask to use injected dependencies.
 */
@Dynamic
@ExternalContracts({AsyncTask.class, com.priraro.concurrent.asynctask.AsyncTask.class})
public abstract class MagnetAsyncTask<I, P, V> extends com.priraro.concurrent.asynctask.AsyncTask<I, P, V> {
    private ManagedServices services;
    private SimpleReferenceWriteable<Reference<?>> selfReg = new SimpleReferenceWriteable<Reference<?>>();

    public MagnetAsyncTask() {
        Integration.init();
    }

    @Override
    public synchronized com.priraro.concurrent.asynctask.AsyncTask<I,P,V> execute(I... params) {
        // The assertion expects one execute per instance until stop has cleared services.
        assert null == services;
        services = Integration.start(this, null, null, selfReg, true);
        return super.execute(params);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        stop();
    }

    @Override
    public void onPostExecute(V result) {
        super.onPostExecute(result);
        stop();
    }

    private void stop() {
        if (null != services) {
            Integration.stop(services, null, selfReg);
            services = null;
        }
    }

}
