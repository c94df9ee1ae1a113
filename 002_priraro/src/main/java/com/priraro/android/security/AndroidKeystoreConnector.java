package com.priraro.android.security;

import com.priraro.mobile.android.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * {@hide}
 */
public final class AndroidKeystoreConnector {
	/**
	 * Reaches the non-public android.security.KeyStore through reflection; every operation depends
	 * on initClasses having resolved all methods.
	 */
	private static final String TAG = "AndroidKeystoreConnector";
	private static final boolean DBG_SHOW_ALL_METHODS = false;

	/**
	 * {@hide}
	 */
	private void throw_ks_error()
	{
        // see if we can find out details specific to OK/LOCKED/etc.
       Integer errorCode;
           try {
               // Here getLastError returning 1 counts as no error; in that case this returns
               // normally and putKeyRaw returns false instead of throwing.
               errorCode = (Integer) getLastError.invoke(mKeystore, (Object[])null);
               final int NO_ERROR = 1;
               // Unboxes the Integer, so a null result would throw NullPointerException.
               if (errorCode != NO_ERROR)
                   throw new IllegalStateException("keystore not ready; error " + errorCode);
       	} catch (IllegalArgumentException e) {
       		throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

	}

    /**
     * Set only after every method resolves; any lookup failure leaves it false.
     */
    private boolean mInitClassesDone = false;
    private Object mKeystore;

    private Method put; // public boolean put(String Alias, byte value[]) {
    private Method get; // public byte[] get(String key) {
    private Method delete; // public boolean  delete(String key) {
    private Method state; // public State state() {
    private Method getLastError; // public int getLastError  ()

    /**
     * Prepended to every alias, e.g. "abc" becomes "USRPKEY_abc".
     */
    public final static String USER_PRIVATE_KEY = "USRPKEY_";

    public AndroidKeystoreConnector() {
    	initClasses();
    }

    public void initClasses() {
    	try {

        	// Failures below are only logged, so the constructor never throws; later calls detect
        	// it via mInitClassesDone.
        	Class<?> keystoreClass = Class.forName ("android.security.KeyStore");

        	// tap into the hidden getInstance()
        	final Method getInstance = keystoreClass.getDeclaredMethod ("getInstance", (Class[])null);
        	// setAccessible is needed to call members that are not public.
        	getInstance.setAccessible (true);

        	// retrieve the Android keystore
        	mKeystore = getInstance.invoke ((Object[])null, (Object[])null);

        	// Each method is looked up by exact name and parameter types; a mismatch lands in
        	// NoSuchMethodException.
        	put = keystoreClass.getDeclaredMethod ("put", String.class, byte[].class);
        	put.setAccessible(true);
        	get = keystoreClass.getDeclaredMethod ("get", String.class);
        	get.setAccessible(true);
        	delete = keystoreClass.getDeclaredMethod ("delete", String.class);
        	delete.setAccessible(true);
        	state = keystoreClass.getDeclaredMethod ("state", (Class[])null);
        	state.setAccessible(true);
        	getLastError = keystoreClass.getDeclaredMethod ("getLastError", (Class[])null);
        	getLastError.setAccessible(true);

        	mInitClassesDone = true;
    	} catch (ClassNotFoundException e) {
			Log.w(TAG, "failed to load keystore class", e);
		} catch (NoSuchMethodException e) {
			Log.w(TAG, "failed to load keystore method", e);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "failed to invoke keystore method", e);
		} catch (IllegalAccessException e) {
			Log.w(TAG, "failed to invoke keystore method", e);
		} catch (InvocationTargetException e) {
			Log.w(TAG, "failed to invoke keystore method", e);
		}


    }

    /**
     * {@hide}
     * @param keyAlias
     * @param keyValue
     * @return whether the keystore accepted the value
     */
    boolean putKeyRaw(String keyAlias, byte[] keyValue) {
    	Boolean result = Boolean.FALSE;
    	try {
    		// Without init, put, delete and isKeystoreReady throw RuntimeException, while
    		// getKeyRaw just returns null.
    		if (mInitClassesDone) {
                String fullKeyAlias = AndroidKeystoreConnector.USER_PRIVATE_KEY + keyAlias;
    			Object obj = put.invoke (mKeystore, fullKeyAlias, keyValue);
    			// A false result makes throw_ks_error look up the last keystore error.
    			result = (Boolean)obj;
    			if (!result) {
    				throw_ks_error();
    			}
    		} else {
    			// if result field hasn't been populated, the initClasses() path was broken and
    			// we should just error out
    			throw new IllegalAccessException();
    		}
    	} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

    	return result;
    }

    /**
     * {@hide}
     * @param keyAlias
     * @return the stored value, or null
     */
    byte[] getKeyRaw(String keyAlias) {
    	byte[] result = null;
    	if (mInitClassesDone) {
    		try {
                String fullKeyAlias = AndroidKeystoreConnector.USER_PRIVATE_KEY + keyAlias;
				// public byte[] get(String key) {
                result = (byte[]) get.invoke(mKeystore, fullKeyAlias);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
    	}
    	return result;
    }

    /**
     * {@hide}
     * @param keyAlias
     * @return whether the key was deleted
     */
   boolean deleteKey(String keyAlias) {
    	Boolean result = Boolean.FALSE;
    	try {
    		if (mInitClassesDone) {
                String fullKeyAlias = AndroidKeystoreConnector.USER_PRIVATE_KEY + keyAlias;
				// public boolean  delete(String key) {
    			Object obj = delete.invoke (mKeystore, fullKeyAlias);
    			result = (Boolean)obj;
    			Log.d(TAG, "deleteKey result=" + result + "; alias=" + keyAlias );
    		} else {
    			// if result field hasn't been populated, the initClasses() path was broken and
    			// we should just error out
    			throw new IllegalAccessException();
    		}
    	} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

    	return result;
    }


    /**
     * {@hide}
     * @return whether the keystore state is UNLOCKED
     */
    public boolean isKeystoreReady() {
    	boolean result = false;
    	try {
    		if (mInitClassesDone) {
				// public State state() {
    			Object ks_state = state.invoke (mKeystore, (Object[])null);
    			Log.d(TAG, "state=" + ks_state.toString());
    			// Compares the state's text, so any other state, including a locked one, gives
    			// false.
    			result = ks_state.toString().equals("UNLOCKED");
    		} else {
    			// if result field hasn't been populated, the initClasses() path was broken and
    			// we should just error out
    			throw new IllegalAccessException();
    		}
    	} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

    	return result;
    }

}
