package com.priraro.android.async;

import android.content.Context;
import android.content.Intent;

import com.priraro.async.Call;
import com.priraro.async.StateListener;
import com.priraro.config.common.Environment;

import javax.inject.Singleton;

/**
 * Sends a broadcast for Magnet Messages. This is a StateListener for a
 * Call<?>. It implements receiving state change callbacks from a
 * com.priraro.async.Call<?>. Upon onStateChanged(Call<?>) this implementation
 * will send a broadcast to the STATE_CHANGE_ACTION with the data set in the
 * Intent's extras for EXTRA_CALL_ID and EXTRA_CALL_STATE.
 *
 */
@Singleton
public class BroadcastStateListener implements StateListener {

    /**
     * The permission required to receive Call state updates
     */
    public static final String STATE_CHANGE_PERMISSION =
        "com.priraro.permission.STATE_CHANGE";

    /**
     * The BroadcastReceiver registered Action to listen for state updates
     */
    public static final String STATE_CHANGE_ACTION =
        "com.priraro.android.action.STATE_CHANGE";

    /**
     * The intent extra data containing the id to uniquely identify a Call
     */
    public static final String EXTRA_CALL_ID = "callId";


    /**
     * The intent extra data containing the current state of the Call
     */
    public static final String EXTRA_CALL_STATE = "callState";

    /**
     * Broadcast action, fixed at construction. The public constructor uses STATE_CHANGE_ACTION;
     * subclasses may pass another, but the extras and permission stay the same.
     */
    private String mAction;

    /**
     * Create a BroadcastStateListener.
     */
    public BroadcastStateListener() {
        this(STATE_CHANGE_ACTION);
    }

    /**
     * Create a BroadcastStateListener for a given action.
     * 
     * @param action
     *            the specific action to be registered.
     */
    protected BroadcastStateListener(String action) {
        mAction = action;
    }

    /**
     * The Context is looked up on every call, so Environment must hold it under Context's class
     * name before any Call changes state. Only receivers holding STATE_CHANGE_PERMISSION get the
     * broadcast.
     */
    @Override
    public void onStateChanged(Call<?> call) {
        Context ctx = (Context) Environment.getInstance().getVal(
            Context.class.getName());

        Intent intent = new Intent(mAction);
        intent.putExtra(EXTRA_CALL_ID, call.getId());
        // The state travels as its toString() text, so receivers must compare strings rather than
        // enum values.
        intent.putExtra(EXTRA_CALL_STATE, call.getState().toString());

        ctx.sendBroadcast(intent, STATE_CHANGE_PERMISSION);
    }
}
