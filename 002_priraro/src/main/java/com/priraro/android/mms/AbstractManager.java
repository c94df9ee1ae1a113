/*
 * Base for managers created by MagnetMobileClient.getManager: initInstance stores the context and
 * owning client, and the final getters return them, which stay null until initInstance has run.
 */
package com.priraro.android.mms;

import android.content.Context;

/**
 * Abstract Manager class to implement ManagerInterface.
 *
 */
public abstract class AbstractManager implements ManagerInterface {
    private MagnetMobileClient mBaseMobileClient;
    private Context mContext;

    @Override
    public void initInstance(Context context, MagnetMobileClient baseMobile) {
        mContext = context;
        mBaseMobileClient = baseMobile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Context getContext() {
        return mContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MagnetMobileClient getBaseMobileClient() {
        return mBaseMobileClient;
    }

}
