package com.priraro.android.security;

import android.content.Context;
import android.text.TextUtils;

import com.priraro.mobile.android.Log;
import com.priraro.mobile.android.bootstrap.AndroidBase64;
import com.priraro.mobile.android.bootstrap.AndroidBasedSecurityProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Singleton;

/**
 * Implementation of mobile SPI keychain api.
 */
@Singleton
public class AndroidKeychain implements AndroidBasedSecurityProvider {
    private static final String LOG_TAG = "AK";
    /**
     * Volatile because getInstance reads this without the class lock that initInstance holds while
     * publishing.
     */
    private static volatile AndroidKeychain gMobileKeychain = null;
    private static final String TEMP_FILE = ".tempks";
    private Context mContext = null;

    private AndroidKeychain() {}

    /**
     * Initialize the keychain singleton instance
     *
     * @param context
     *            package context
     * @return keychain singleton instance
     */
    public static synchronized AndroidKeychain initInstance(Context context) {
        // Rejects a context whose application uid differs from the calling process uid.
        if (android.os.Process.myUid() != context.getApplicationInfo().uid) {
            throw new SecurityException("unauthorized");
        }
        // Only the first call creates the instance; contexts passed later are ignored.
        if (null == gMobileKeychain) {
            gMobileKeychain = new AndroidKeychain(context);
        }
        return gMobileKeychain;
    }

    /**
     * Whether the singleton is already inited
     *
     * @return whether the singleton is already inited
     */
    public static synchronized boolean isInited() {
        return (gMobileKeychain != null);
    }

    /**
     * Fetch the keychain singleton instance
     *
     * Ensure that only the process that initialized the keychain is
     * able to fetch and use it
     *
     * @return keychain singleton instance; throws if it was not initialized
     *         or belongs to another uid
     */
    public static AndroidKeychain getInstance() {
        if (null == gMobileKeychain) {
            NullPointerException e = new NullPointerException("Did you forget to call AndroidKeychain.initInstance(context)?");
            e.fillInStackTrace();
            e.printStackTrace();
            throw e;
        }
        // The uid check is repeated on every fetch, not just at init.
        int myuid = gMobileKeychain.mContext.getApplicationInfo().uid;
        if (myuid != android.os.Process.myUid()) {
            throw new SecurityException("unauthorized");
        }
        return gMobileKeychain;
    }

    private AndroidKeychain(Context context) {
        // Only initInstance calls this, under the class lock, so at most one instance is created.
        if (gMobileKeychain != null) {
            throw new SecurityException("unauthorized");
        }

        // initInstance dereferences context before this, so on that path it is never null.
        if (context != null) {
            this.mContext = context;
            Log.d(LOG_TAG,"package name=" + context.getPackageName());
        }
    }

    public Context getContext() {
        return mContext;
    }


    static final String MASTER_KEY_ID = "1";

    /**
     * The password depends on uid and package name, e.g. uid 10057 with package com.example.app
     * gives "10057&tvck#com.example.app", so the stored key decrypts only for the same app and
     * uid.
     */
    public byte[] getAppKey() {
        String password = mContext.getApplicationInfo().uid + "&tvck#" + mContext.getPackageName();
        // Always use the same salt
        byte[] salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] key = getExistingMasterKey(password, salt);
        if (key == null) {
            // 32 random bytes give a 256-bit AES master key.
            key = generateMasterKey(EncryptorConfigFactory.ANDROID_DEFAULT_CIPHER_KEY_LEN,
                EncryptorConfigFactory.ANDROID_DEFAULT_ALGO, EncryptorConfigFactory.ANDROID_DEFAULT_RANDOM_ALGO,
                password, salt);
        }
        return key;
    }

    /**
     * Generate a master key and save it encrypted in the private key file
     *
     * @param keyLen
     *            The length of the random key to generate, in bytes
     * @return The generated master key. Length === keyLen
     */
    public byte[] generateMasterKey(int keyLen, String keyAlgo, String randomAlgo, String password, byte[] salt) {
        // Derives the wrapping key, draws random bytes, encrypts them and writes the file,
        // overwriting any master key already stored; the caller gets the plain key.
        try {
            byte[] pbkey = createPbKey(password, salt);
            SecureRandom random = SecureRandom.getInstance(randomAlgo);
            byte[] mkey = new byte[keyLen];
            random.nextBytes(mkey);
            byte[] encKey = doEncrypt(mkey, pbkey);
            saveKey(encKey);
            return mkey;
        } catch (NoSuchAlgorithmException nsae) {
            throw new SecurityException(nsae);
        } catch (InvalidKeySpecException ikse) {
            throw new SecurityException(ikse);
        } catch (Exception ike) {
        	ike.printStackTrace();
            throw new SecurityException(ike);
        }
    }

    /**
     * Try to retrieve already generated master key, saved encrypted in the
     * private key file
     *
     *
     * @param password
     * @param salt
     * @return The generated master key, else null
     */
    public byte[] getExistingMasterKey(String password, byte[] salt) {
        byte[] def_salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] cipherMaster = null;
        byte[] rval = null;

        // A missing file or an empty entry yields null here, which means "no key yet"; an IO error
        // throws.
        cipherMaster = getKey(MASTER_KEY_ID);

        if (cipherMaster != null && cipherMaster.length != 0) {
            Log.d(LOG_TAG, "master key exists");
        } else {
            return null;
        }

        byte[] saltToUse = salt != null ? salt : def_salt;

        // A failed decrypt throws instead of returning null, so getAppKey never silently replaces
        // a key it cannot read.
        try {
            byte[] pbkey = createPbKey(password, saltToUse);
            rval = doDecrypt(cipherMaster, pbkey);
        } catch (NoSuchAlgorithmException nsae) {
            throw new SecurityException(nsae);
        } catch (InvalidKeySpecException ikse) {
            throw new SecurityException(ikse);
        } catch (UnsupportedEncodingException uee) {
            throw new SecurityException(uee);
        } catch (Exception ike) {
            throw new SecurityException(ike);
        }

        return rval;
    }

    /**
     * Clear out all saved keys
     */
    public void clearAllKeys() {
        // After this the next getAppKey generates a new key, and data encrypted under the old one
        // can no longer be decrypted.
        mContext.deleteFile(TEMP_FILE);
    }


	private byte[] doEncrypt(byte[] data, byte[] wrappingKey) throws Exception {
		// A fresh cipher is built per call, keyed with the PBKDF2 output.
		final AndroidCipher myEncryptor = new AndroidCipher(wrappingKey);
		return myEncryptor.encodeToByteArray(data);
	}


	private byte[] doDecrypt(byte[] cipherData, byte[] wrappingKey) throws Exception {
		final AndroidCipher myEncryptor = new AndroidCipher(wrappingKey);
		return myEncryptor.decodeToByteArray(cipherData);
	}


    /**
     * Generate a password based key using the particular algorithm
     * @param password
     * @param salt
     * @return the derived key bytes
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private byte[] createPbKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] def_salt = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int iter = EncryptorConfigFactory.ANDROID_DEFAULT_PBKDF2_ITER;
        // Length in bits: 256 bits gives the 32-byte key returned by getEncoded.
        int pbkey_len = 256;
        String keyFactoryAlgo = EncryptorConfigFactory.ANDROID_DEFAULT_PBKDF2_ALGO;
        SecretKeyFactory keyfactory;
        keyfactory = SecretKeyFactory.getInstance(keyFactoryAlgo);
        // A null salt falls back to the 32-byte default here too.
        KeySpec keyspec = new PBEKeySpec(password.toCharArray(), ((salt != null) ? salt : def_salt), iter, pbkey_len);
        SecretKey secret = keyfactory.generateSecret(keyspec);

        return secret.getEncoded();
    }

    private void saveKey(byte[] keyValue) throws Exception {
        // MODE_PRIVATE: the file is private to the app and truncated on each write.
        FileOutputStream out = mContext.openFileOutput(TEMP_FILE, Context.MODE_PRIVATE);
        Properties props = new Properties();
        AndroidBase64 b64 = new AndroidBase64();

        // Written under MASTER_KEY_ID, the name that getKey reads back.
        props.put(MASTER_KEY_ID, b64.encodeToString(keyValue));
        try {
            props.store(out, "");
        } finally {
            out.close();
        }
    }

    /**
     * Try to retrieve a value saved in the private key file
     *
     * @return The saved key, else null
     */
    private byte[] getKey(String valueName) {
        byte[] result = null;
        FileInputStream in = null;
        try {

            in = mContext.openFileInput(TEMP_FILE);
            Properties props = new Properties();
            AndroidBase64 b64 = new AndroidBase64();

            // The file is a Properties file whose values are Base64 text.
            props.load(in);
            String strVal = props.getProperty(valueName);
            if (!TextUtils.isEmpty(strVal)) {
                result = b64.decode(strVal);
            }

        } catch (FileNotFoundException e) {
            // just as well
            Log.d(LOG_TAG,"no temp file");
        } catch (IOException io) {
            // An unreadable file must not look like a missing key.
            Log.w(LOG_TAG,"io exception in temp file");
            throw new SecurityException(io);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG,"IOexception closing temp file");
                }
            }
        }

        return result;
    }

    /**
     * Entry point for the security provider; goes through the same uid check as initInstance.
     */
    @Override
    public Object init(Context context) {
        return initInstance(context);
    }
}
