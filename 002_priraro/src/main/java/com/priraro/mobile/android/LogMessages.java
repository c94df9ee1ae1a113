/*
 * Declares the platform's log messages. Each method has a numeric code and a severity, and most
 * have a pattern whose {0} and {1} take the arguments in order.
 */
package com.priraro.mobile.android;

import com.priraro.i18n.Code;
import com.priraro.i18n.Level;
import com.priraro.i18n.Message;
import com.priraro.i18n.Severity;

public interface LogMessages {

    @Code(1)
    @Severity(Level.INFO)
    @Message("Starting Magnet Platform...")
    void startingPlatform();

    @Code(2)
    @Severity(Level.INFO)
    @Message("Stopping Magnet Platform...")
    void stoppingPlatform();

    @Code(3)
    @Severity(Level.SEVERE)
    @Message ("Failed to load: {0} - error {1}")
    void failedToLoad(String file, Exception e);

    @Code(4)
    @Severity(Level.FINE)
    @Message ("There appears to be an orientation change... skipping stop()")
    void notStopping();

    /**
     * Only a code and severity are given, with no message pattern.
     */
    @Severity(Level.WARNING)
    @Code(5)
    void swallowing(Throwable throwable);
}
