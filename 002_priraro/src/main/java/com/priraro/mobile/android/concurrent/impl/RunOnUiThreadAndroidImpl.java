/*
 * Runs commands on the Android main thread by posting each one as a message to a Handler bound to
 * the main Looper; handleMessage casts the message object back to a Runnable and runs it.
 */
package com.priraro.mobile.android.concurrent.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.priraro.concurrent.RunOnUiThread;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import javax.inject.Singleton;

@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class RunOnUiThreadAndroidImpl implements RunOnUiThread {

  private Handler mHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      Runnable command = (Runnable)msg.obj;
      command.run();
    }
  };

  @Override
  public void run(Runnable command) {
    // Returns at once, and the command runs later in message order, even when called from the main
    // thread.
    mHandler.obtainMessage(0,command).sendToTarget();
  }

}
