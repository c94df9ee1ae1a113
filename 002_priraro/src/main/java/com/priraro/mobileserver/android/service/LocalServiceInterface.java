/*
 * Lets a binder hand its service object to clients in the same process.
 */
package com.priraro.mobileserver.android.service;

import android.app.Service;

/**
 * 
 * @see AndroidLocalServiceProvider
 */
public interface LocalServiceInterface {
    public <T extends Service> T getLocalService ();
}
