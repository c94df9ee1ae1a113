package com.priraro.mobile.android.bootstrap;

import android.util.Log;

import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.Optional;
import com.priraro.meta.AppMetaService;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A log handler that redirects Java Logger messages to Android Logs. When an application id is available it is
 * used as the tag and each message is prepended with the logger name; otherwise the logger name is the tag.
 *
 */
@Singleton
@ExternalContracts(Handler.class)
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class LogHandler extends Handler
{
    @Inject
    @Optional
    private AppMetaService ams;

    @Override
    public void close() throws SecurityException
    {
        // no-op
    }

    @Override
    public void flush()
    {
        // no-op
    }

    /**
     * Levels map by exact value. SEVERE, WARNING, INFO and FINE get their own priorities; CONFIG,
     * FINER, FINEST and any custom level all fall to VERBOSE.
     */
    @Override
    public void publish(LogRecord rec)
    {
        int priority;
        int val = rec.getLevel().intValue();
        if (Level.SEVERE.intValue() == val) {
            priority = Log.ERROR;
        } else if (Level.WARNING.intValue() == val) {
            priority = Log.WARN;
        } else if (Level.INFO.intValue() == val) {
            priority = Log.INFO;
        } else if (Level.FINE.intValue() == val) {
            priority = Log.DEBUG;
        } else {
            priority = Log.VERBOSE;
        }
        // The raw message is used, without substituting its parameters.
        String msg = rec.getMessage();
        String loggerTag = rec.getLoggerName();
        String tag = null;
        //noinspection ConstantConditions
        try {
            // ams is optional. When it is null or getAppId throws, the catch uses the logger name
            // as the tag and the message gets no prefix.
            tag = ams.getAppId();
            msg = loggerTag + ": " + msg;
        } catch (Exception ex) {
            tag = loggerTag;
        }
        Log.println(priority, tag, msg);
    }

}
