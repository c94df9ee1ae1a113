package com.priraro.android.mms;

import android.content.Context;

/**
 * Convenience reuseable manager capability definition. Extend or implement this interface and MagnetMobileClient.getManager() will
 * be able to manage lifecycle and access.
 * <p>
 * 
 *</p>
 */
public interface ManagerInterface {

    /**
     * Initialize convenience manager instance. This is only called once, and then the singleton instance is retained
     * for all future attempts to use this facility.
     * 
     * @param context The context to use for the operation.
     * @param baseMobile The parent baseMobile managing the invocation.
     */
    public void initInstance(Context context, MagnetMobileClient baseMobile);

    /**
     * Gets the context currently being used for the overall operation.
     * 
     * @return the context used by this instance
     */
    public Context getContext();

    /**
     * Gets the parent baseMobile associated with this instance.
     * 
     * @return the baseMobile associated with this instance
     */
    public MagnetMobileClient getBaseMobileClient();

}
