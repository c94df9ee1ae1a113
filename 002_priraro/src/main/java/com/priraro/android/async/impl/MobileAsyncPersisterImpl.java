/*
 * Stores asynchronous operations as rows of a private SQLite table and rebuilds them as AsyncOp
 * entities, optionally encrypting their params and result blobs. Every public operation opens the
 * database lazily through init(). Writes go through setAsyncOp, which flattens an op into
 * ContentValues. Reads map each cursor row back through newAsyncOpWriteableImpl, using the INDEX_
 * constants that mirror PROJECTION. Multi-row queries hand their open cursor to
 * IterableResourceImpl, which owns it from then on. A static cipher, built from the keychain in
 * the constructor, is shared by the write path and the static row mapper, and each row records
 * whether it was written encrypted.
 */
package com.priraro.android.async.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.priraro.android.security.AndroidCipher;
import com.priraro.android.security.AndroidKeychain;
import com.priraro.api.MagnetUri;
import com.priraro.async.spi.AsyncOp;
import com.priraro.async.spi.AsyncOpWriteable;
import com.priraro.async.spi.MobileAsyncPersister;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformException;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.NamedAlias;
import com.priraro.mobile.android.Log;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;
import com.priraro.mobile.android.settings.MagnetDefaultSettings;
import com.priraro.model.api.common.EntityFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.inject.Singleton;

@NamedAlias(MobileAsyncPersisterImpl.SVC_NAME)
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class MobileAsyncPersisterImpl implements MobileAsyncPersister {

    /**
     * The java service name
     */
    public final static String SVC_NAME = "durable";
    
    private final static String TAG = "MobileAsyncPersister";
    
    /**
     * Prefix of the URI given to each stored op, with the row's _id appended; row 42 becomes
     * "magnet:/android/asyncops/asyncop/42", both after insert and when the row is read back.
     */
    public static final String ASYNCOP_URI = "magnet:/android/asyncops/asyncop/";
    
    // database fields

    public static final String _ID = "_id";
    /**
     * Column names of the AsyncOp table. They are used both in the CREATE TABLE statement and in
     * every query, so one name ties the schema to each read and write.
     */
    public static final String CREATION_TIME = "creationTime";
    public static final String REQUEST_TIME = "requestTime";
    public static final String COMPLETION_TIME = "completionTime";
    public static final String CORRELATION_ID = "correlationId";
    public static final String QUEUE_NAME = "queueName";
    public static final String TOKEN = "token";
    public static final String CONSTRAINT_CLZ = "constraintClass";
    public static final String LISTENER_CLZ = "listenerClass";
    public static final String EXPIRY_TIME = "expiryTime";
    public static final String EVICTION_TIME = "evictionTime";
    public static final String NAME = "name";
    public static final String METHOD_NAME = "methodName";
    public static final String METHOD_PARAM_TYPES = "methodParamTypes";
    public static final String DESCRIPTION = "description";
    public static final String REQUEST_HASH = "requestHash";
    public static final String CONTEXT = "context";
    public static final String PARAMS = "params";
    public static final String RESULT = "result";
    public static final String RESULT_TYPE = "resultType";
    public static final String ENCRYPTED = "encrypted";
    public static final String CAUSE = "cause";
    public static final String ALLOW_CACHE = "allowCache";
    public static final String ACCEPTABLE_CACHE_AGE = "acceptableCacheAge";

    // indexes of result set for newAsyncOpWriteableImpl()
    protected static final int INDEX_ID = 0;
    /**
     * Each index is the position of its column in PROJECTION; for example INDEX_PARAMS 16 reads
     * PROJECTION[16], which is params. Reordering either list without the other makes
     * newAsyncOpWriteableImpl read the wrong column for every field after the change.
     */
    protected static final int INDEX_CORRELATION_ID = 1;
    protected static final int INDEX_QUEUE_NAME = 2;
    protected static final int INDEX_CREATION_TIME = 3;
    protected static final int INDEX_REQUEST_TIME = 4;
    protected static final int INDEX_COMPLETION_TIME = 5;
    protected static final int INDEX_TOKEN = 6;
    protected static final int INDEX_CONSTRAINT_CLZ = 7;
    protected static final int INDEX_LISTENER_CLZ = 8;
    protected static final int INDEX_EXPIRY_TIME = 9;
    protected static final int INDEX_EVICTION_TIME = 10;
    protected static final int INDEX_REQUEST_HASH = 11;
    protected static final int INDEX_NAME = 12;
    protected static final int INDEX_DESCRIPTION = 13;
    protected static final int INDEX_METHOD_NAME = 14;
    protected static final int INDEX_METHOD_PARAM_TYPES = 15;
    protected static final int INDEX_PARAMS = 16;
    protected static final int INDEX_CONTEXT = 17;
    protected static final int INDEX_RESULT = 18;
    protected static final int INDEX_RESULT_TYPE = 19;
    protected static final int INDEX_CAUSE = 20;
    protected static final int INDEX_ENCRYPTED = 21;
    protected static final int INDEX_ALLOW_CACHE = 22;
    protected static final int INDEX_ACCEPTABLE_CACHE_AGE = 23;

    /**
     * Column list passed to every row query, in exactly the order the INDEX_ constants expect.
     */
    private final static String[] PROJECTION = new String[] { _ID,
            CORRELATION_ID, QUEUE_NAME, CREATION_TIME, REQUEST_TIME,
            COMPLETION_TIME, TOKEN, CONSTRAINT_CLZ, LISTENER_CLZ, EXPIRY_TIME,
            EVICTION_TIME, REQUEST_HASH, NAME, DESCRIPTION, METHOD_NAME,
            METHOD_PARAM_TYPES, PARAMS, CONTEXT, RESULT, RESULT_TYPE, CAUSE,
            ENCRYPTED, ALLOW_CACHE, ACCEPTABLE_CACHE_AGE };

    /**
     * Version passed to SQLiteOpenHelper; onUpgrade is empty, so a database already on disk keeps
     * the table it was created with.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "com.priraro_android_asyncops.db";
    private static final String TABLE_NAME = "AsyncOp";

    /**
     * Static so that the static row mapper can decrypt. Each constructor call replaces it, and it
     * stays null if keychain setup never succeeded.
     */
    private static AndroidCipher sCipher = null;

    /**
     * Constructor used by injection: it takes the Android Context registered in the Environment
     * under the Context class name and delegates to the Context constructor.
     */
    public MobileAsyncPersisterImpl() {
        this((Context) Environment.getInstance().getVal(Context.class.getName()));
    }

    /**
     * Each setValue overload writes an explicit SQL NULL for a null value, so the column is set
     * rather than left out. The Boolean form is read back in newAsyncOpWriteableImpl by comparing
     * the stored integer with 0.
     */
    private void setValue(ContentValues cv, String key, Boolean value) {
        if (value == null) {
            cv.putNull(key);
        } else {
            cv.put(key, value);
        }
    }

    private void setValue(ContentValues cv, String key, Long value) {
        if (value == null) {
            cv.putNull(key);
        } else {
            cv.put(key, value);
        }
    }

    /**
     * Dates are stored as epoch milliseconds and rebuilt with new Date(long) on read.
     */
    private void setValue(ContentValues cv, String key, Date value) {
        if (value == null) {
            cv.putNull(key);
        } else {
            cv.put(key, value.getTime());
        }
    }

    private void setValue(ContentValues cv, String key, String value) {
        if (value == null) {
            cv.putNull(key);
        } else {
            cv.put(key, value);
        }
    }

    private void setValue(ContentValues cv, String key, byte[] value) {
        if (value == null) {
            cv.putNull(key);
        } else {
            cv.put(key, value);
        }
    }

    /**
     * Inserts the op as a new row. Because correlationId is UNIQUE ON CONFLICT REPLACE, saving an
     * op whose correlation id is already stored deletes the old row and inserts a new one with a
     * fresh _id, so the op's URI changes on each save.
     */
    @Override
    public void setAsyncOp(AsyncOp op) throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        // Encryption is decided per write. Only params and result receive the cipher, while
        // context, cause and method parameter types are always stored as plain bytes.
        boolean encrypt = isEncryptionEnabled();
        AndroidCipher cipher = encrypt ? getCipher() : null;
        // With encryption on but no cipher, the write fails here instead of storing params and
        // result as plain bytes.
        if (encrypt && null == cipher) {
            throw new PlatformRuntimeException("encryption is enabled but no cipher could be built");
        }

        ContentValues cv = new ContentValues();
        setValue(cv, ACCEPTABLE_CACHE_AGE,
                op.getShouldAcceptCachedValuesAgeInMillis());
        setValue(cv, ALLOW_CACHE, op.getShouldAcceptCachedValues());
        setValue(cv, CAUSE, dataToBlob(op.getThrowableCause(), null));
        setValue(cv, COMPLETION_TIME, op.getCompletionTime());
        setValue(cv, CONSTRAINT_CLZ, op.getConstraintClassName());
        setValue(cv, CONTEXT, dataToBlob(op.getContext(), null));
        setValue(cv, CORRELATION_ID, op.getCorrelationId());
        // creationTime is NOT NULL in the schema, so an op without one is stamped with the current
        // time.
        setValue(cv, CREATION_TIME,
                op.getCreationTime() != null ? op.getCreationTime() : new Date());
        setValue(cv, DESCRIPTION, op.getDescription());
        // The flag is stored per row so reads decrypt according to how the row was written, not
        // the current setting.
        cv.put(ENCRYPTED, (cipher == null) ? 0 : 1);
        setValue(cv, EVICTION_TIME, op.getEvictionTime());
        setValue(cv, EXPIRY_TIME, op.getRequestExpiryTime());
        setValue(cv, LISTENER_CLZ, op.getListenerClassName());
        setValue(cv, METHOD_NAME, op.getMethodName());
        setValue(cv, METHOD_PARAM_TYPES, dataToBlob(op.getMethodParamTypes(), null));
        setValue(cv, NAME, op.getName());
        setValue(cv, PARAMS, dataToBlob(op.getParams(), cipher));
        setValue(cv, QUEUE_NAME, op.getQueueName());
        setValue(cv, REQUEST_HASH, op.getRequestHash());
        setValue(cv, REQUEST_TIME, op.getRequestTime());
        setValue(cv, RESULT, dataToBlob(op.getResult(), cipher));
        setValue(cv, RESULT_TYPE, op.getResultType());
        setValue(cv, TOKEN, op.getToken());

        // -1 if insert fails
        long id = mDb.insert(TABLE_NAME, null, cv);
        // The name and methodName columns are NOT NULL, so an op lacking either makes the insert
        // return -1 and ends up in this exception.
        if (id == -1) {
            throw new PlatformRuntimeException("Failed to insert async op");
        }
        // Only writeable ops receive their URI, built from the new row id; id 7 gives
        // ".../asyncop/7".
        if (op instanceof AsyncOpWriteable) {
            ((AsyncOpWriteable) op).setMagnetUri(MagnetUri.create(ASYNCOP_URI
                    + id));
        }
        Log.d(TAG, "setAsyncOp() id=" + id + ", uri="
                + op.getMagnetUri().toString());
    }

    /**
     * Looks up by correlation id, not by row id, and maps only the first row. Since correlationId
     * is unique, a non-null id matches at most one row, and null is returned when none matches.
     */
    @Override
    public AsyncOp getAsyncOp(String id) throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        AsyncOp asyncOp = null;
        Cursor c = null;
        try {
            c = mDb.query(TABLE_NAME, PROJECTION, CORRELATION_ID + "=?",
                    new String[] { id }, null, null, null);
            if (c.moveToNext()) {
                asyncOp = newAsyncOpWriteableImpl(c);
            }
            Log.d(TAG, "getAsyncOp() cid=" + id
                    + (asyncOp == null ? " not found" : " found"));
        } catch (Exception e) {
            // Any query failure is rethrown, so null means only "not found".
            e.printStackTrace();
            throw new PlatformRuntimeException(e);
        } finally {
            // The cursor is closed on every path. The returned op stays usable because
            // newAsyncOpWriteableImpl copies every value out of the row first.
            if (c != null)
                c.close();
        }
        return asyncOp;
    }

    /**
     * Pending ops are rows with no completion time. A null queueName deletes them across all
     * queues; otherwise only that queue's pending rows are removed.
     */
    @Override
    public void clearPendingOps(String queueName) throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        int rows;
        if (queueName == null) {
            rows = mDb.delete(TABLE_NAME, COMPLETION_TIME + " IS NULL", null);
        } else {
            rows = mDb.delete(TABLE_NAME, QUEUE_NAME + "=? AND "
                    + COMPLETION_TIME + " IS NULL", new String[] { queueName });
        }
        Log.d(TAG, "clearPendingOps(queueName=" + queueName + "), rows=" + rows);
    }

    /**
     * Same as clearPendingOps, but for rows that do have a completion time.
     */
    @Override
    public void clearCompletedOps(String queueName) throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        int rows;
        if (queueName == null) {
            rows = mDb.delete(TABLE_NAME, COMPLETION_TIME + " IS NOT NULL", null);
        } else {
            rows = mDb.delete(TABLE_NAME, QUEUE_NAME + "=? AND "
                    + COMPLETION_TIME + " IS NOT NULL",
                    new String[] { queueName });
        }
        Log.d(TAG, "clearCompletedOps(queueName=" + queueName + "), rows="
                + rows);
    }

    @Override
    public IterableResource<AsyncOp> getAllAsyncOps() throws PlatformRuntimeException {
        return getAllAsyncOps(null, null, null, null, null);
    }

    /**
     * Builds the WHERE clause only from the non-null filters, joined with AND. For example,
     * queueName "q" with openTasks true gives "queueName=? AND completionTime IS NULL" with the
     * arguments ["q"].
     */
    @Override
    public IterableResource<AsyncOp> getAllAsyncOps(String queueName,
            String actionName, String methodName, String requestHash,
            Boolean openTasks) throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        // default sorting
        String orderBy = CREATION_TIME + " ASC";
        // Holds one bound argument for each "?" in __where, appended in the same order as the
        // clauses.
        ArrayList<String> __values = new ArrayList<String>();
        StringBuilder __where = new StringBuilder();

        if (queueName != null) {
            if (__where.length() != 0)
                __where.append(" AND ");
            __where.append(QUEUE_NAME).append("=?");
            __values.add(queueName);
        }

        // Adds no placeholder. true selects rows without a completion time, false selects rows
        // that have one, and null leaves both kinds in.
        if (openTasks != null) {
            if (__where.length() != 0)
                __where.append(" AND ");
            __where.append(COMPLETION_TIME).append(
                    openTasks.booleanValue() ? " IS NULL" : " IS NOT NULL");
        }

        if (actionName != null) {
            if (__where.length() != 0)
                __where.append(" AND ");
            __where.append(NAME).append("=?");
            __values.add(actionName);
        }

        if (methodName != null) {
            if (__where.length() != 0)
                __where.append(" AND ");
            __where.append(METHOD_NAME).append("=?");
            __values.add(methodName);
        }

        // Filtering by request hash also flips the order to newest first, so the first row
        // returned is the most recently created op for that hash.
        if (requestHash != null) {
            if (__where.length() != 0)
                __where.append(" AND ");
            __where.append(REQUEST_HASH).append("=?");
            __values.add(requestHash);
            // reverse sort by time
            orderBy = CREATION_TIME + " DESC";
        }

        Cursor c = null;
        try {
            // With no filters __where is empty, which SQLiteDatabase.query treats as no WHERE
            // clause, so every row comes back oldest first.
            c = mDb.query(TABLE_NAME, PROJECTION, __where.toString(),
                    __values.toArray(new String[__values.size()]), null, null,
                    orderBy);
            Log.d(TAG, "getAllAsyncOps(where=" + __where + ") rows="
                    + c.getCount());
            // The cursor is left open because the returned wrapper owns it. The caller must close
            // the wrapper, or call uniqueResult or firstResult, which close it themselves.
            return new IterableResourceImpl(c);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after the query leaves no wrapper to own the cursor, so it is closed here
            // before rethrowing.
            if (c != null)
                c.close();
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Returns the distinct queue names among rows with no completion time. A pending row whose
     * queueName is NULL puts null into the set.
     */
    @Override
    public Set<String> getQueueNamesHavingOpenTasks() throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        Set<String> queues = new HashSet<String>();
        Cursor c = null;
        try {
            // query the table for distinct queueNames
            c = mDb.query(true, TABLE_NAME, new String[] { QUEUE_NAME },
                    COMPLETION_TIME + " IS NULL", null, null, null, null, null);
            while (c.moveToNext()) {
                String queueName = c.getString(0);
                queues.add(queueName);
            }
            Log.d(TAG, "getQueueNamesHavingOpenTasks(), rows=" + queues.size());
            return queues;
        } catch (Exception e) {
            throw new PlatformRuntimeException(e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * delete AsyncOp record by correlationId
     * 
     * @param correlationId
     */
    @Override
    public void deleteAsyncOp(String correlationId) throws PlatformRuntimeException {
        if (mDb == null) {
            init();
        }
        // A correlation id that is not stored deletes nothing and only logs rows=0.
        int rows = mDb.delete(TABLE_NAME, CORRELATION_ID + "=?", new String[] { correlationId });
        Log.d(TAG, "deleteAsyncOp(correlationId=" + correlationId + "), rows=" + rows);
    }

    /**
     * mDb is null until init() and again after close(); every public operation checks it and
     * reopens the database on demand.
     */
    private Context mContext;
    private SQLiteDatabase mDb;
    private AsyncDBHelper mDbHelper;
    private SharedPreferences mSharedPrefs;

    /**
     * Keeps the application context, so the singleton does not hold on to a shorter-lived context
     * from the caller. The cipher is built here, before any read or write can need it, and the
     * "magnet.app.ext" preferences are opened with mode 0, which is private.
     */
    public MobileAsyncPersisterImpl(Context context) {
        mContext = context.getApplicationContext();
        mSharedPrefs = mContext.getSharedPreferences("magnet.app.ext", 0);
        initializeCipher();
    }

    /**
     * Releases both the database and its helper. The next public call reopens them through init().
     */
    protected void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * getWritableDatabase creates the file and runs onCreate on first use. An SQLException there
     * becomes a PlatformRuntimeException, and the mDb check stops a second call from opening
     * another helper.
     */
    protected void init() throws PlatformRuntimeException {
        try {
            Log.d(TAG, "init db="
                    + mContext.getDatabasePath(DB_NAME));
            if (mDb == null) {
                mDbHelper = new AsyncDBHelper(mContext);
                mDb = mDbHelper.getWritableDatabase();
            }
        } catch (SQLException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    static class AsyncDBHelper extends SQLiteOpenHelper {

        AsyncDBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) throws SQLException {
            // IF NOT EXISTS keeps a repeated onCreate harmless. The UNIQUE ON CONFLICT REPLACE
            // clause gives setAsyncOp its replace-on-save behaviour, and encrypted defaults to 0,
            // so a row written without the flag reads as plain.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS "
                            + TABLE_NAME
                            + " (" 
                            + _ID + " INTEGER PRIMARY KEY"
                            + ", "+CORRELATION_ID+" TEXT UNIQUE ON CONFLICT REPLACE"
                            + ", "+QUEUE_NAME+" TEXT"
                            + ", "+TOKEN+" TEXT"
                            + ", "+CONSTRAINT_CLZ+" TEXT"
                            + ", "+LISTENER_CLZ+" TEXT"
                            + ", "+CREATION_TIME+" UNSIGNED INTEGER NOT NULL"
                            + ", "+REQUEST_TIME+" UNSIGNED INTEGER"
                            + ", "+COMPLETION_TIME+" UNSIGNED INTEGER"
                            + ", "+EXPIRY_TIME+" UNSIGNED INTEGER"
                            + ", "+EVICTION_TIME+" UNSIGNED INTEGER"
                            + ", "+NAME+" TEXT NOT NULL"
                            + ", "+DESCRIPTION+" TEXT"
                            + ", "+REQUEST_HASH+" TEXT"
                            + ", "+METHOD_NAME+" TEXT NOT NULL"
                            + ", "+METHOD_PARAM_TYPES+" BLOB"
                            + ", "+PARAMS+" BLOB"
                            + ", "+CONTEXT+" BLOB"
                            + ", "+RESULT+" BLOB"
                            + ", "+RESULT_TYPE+" TEXT"
                            + ", "+ENCRYPTED+" INTEGER DEFAULT 0"
                            + ", "+ALLOW_CACHE+" INTEGER"
                            + ", "+ACCEPTABLE_CACHE_AGE+" UNSIGNED INTEGER"
                            + ", "+CAUSE+" BLOB"
                            + " );");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Wraps one query cursor and maps rows only as they are requested. Iteration, uniqueResult and
     * firstResult all move the same cursor, so they share one position, and the wrapper is
     * responsible for closing it.
     */
    static class IterableResourceImpl implements IterableResource<AsyncOp> {

        /**
         * wrapping the result set
         */
        private  Cursor mCursor;

        public IterableResourceImpl(Cursor c) {
            mCursor = c;
        }

        @Override
        public void close() throws IOException {
            mCursor.close();
        }

        @Override
        public Iterator<AsyncOp> iterator() {
            return new Iterator<AsyncOp>() {

                @Override
                public boolean hasNext() {
                    // A fresh cursor sits at position -1. With 3 rows, hasNext is true at
                    // positions -1, 0 and 1 and false at 2. A second iterator from the same
                    // wrapper continues from wherever the cursor already is.
                    return mCursor.getPosition() + 1 < mCursor.getCount();
                }

                @Override
                public AsyncOp next() {
                    // Advances first and then maps the new current row; once past the last row it
                    // throws NoSuchElementException.
                    if (!mCursor.moveToNext()) {
                        throw new NoSuchElementException();
                    }
                    return newAsyncOpWriteableImpl(mCursor);
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException(
                            "remove() is not supported for cursor");
                }

            };
        }

        @Override
        public Integer getSize() {
            return mCursor.getCount();
        }

        @Override
        public Class<? super AsyncOp> getType() {
            return AsyncOp.class;
        }

        @Override
        public AsyncOp uniqueResult() throws PlatformException {
            // Zero rows gives null, one row gives that op, and two or more rows throw. The cursor
            // is closed in every case.
            AsyncOp op = mCursor.moveToFirst() ? newAsyncOpWriteableImpl(mCursor) : null;
            // After the first row has been read, any further row makes the result non unique.
            if (op != null && mCursor.moveToNext()) {
                mCursor.close();
                throw new PlatformException("Non unique result found");
            }
            mCursor.close();
            return op;
        }

        @Override
        public AsyncOp firstResult(boolean expected) throws PlatformRuntimeException {
            // moveToFirst rewinds even after earlier iteration. With no rows, expected true throws
            // and expected false returns null; when a row exists, the cursor is closed after
            // mapping it.
            if (!mCursor.moveToFirst()) {
                if (expected) {
                    mCursor.close();
                    throw new PlatformRuntimeException(
                            "No result found");
                }
                return null;
            }
            AsyncOp op = newAsyncOpWriteableImpl(mCursor);
            mCursor.close();
            return op;
        }

        @Override
        public Integer pageSize() {
            // The whole result is treated as one page, so the page size is the row count. getPage
            // returns an iterator for any pageno of 0 or less and null for higher pages.
            return mCursor.getCount();
        }

        @Override
        public Iterator<AsyncOp> getPage(int pageno) {
            return pageno > 0 ? null : iterator();
        }
    }

    private static void dumpBytes(String desc, byte[] bytes) {
        System.out.println(desc);
        int i = 16;
        final StringBuilder sb = new StringBuilder(bytes.length * 4);

        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]).append(' ');
            if (--i == 0) {
                i = 16;
                sb.append('\n');
            }
        }
        System.out.println(sb.toString());
    }

    private final static char[] HEX = new char[] { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Copies one row into a new entity by INDEX_ position. The time columns and the two cache
     * fields are set only when not NULL, so absent values keep the entity's defaults, and the URI
     * is rebuilt from _id exactly as setAsyncOp builds it.
     */
    protected static AsyncOp newAsyncOpWriteableImpl(Cursor cursor) {
        AsyncOpWriteable op = EntityFactory.createEntity(AsyncOpWriteable.class);
        if (!cursor.isNull(INDEX_CREATION_TIME))
            op.setCreationTime(new Date(cursor.getLong(INDEX_CREATION_TIME)));
        if (!cursor.isNull(INDEX_REQUEST_TIME))
            op.setRequestTime(new Date(cursor.getLong(INDEX_REQUEST_TIME)));
        if (!cursor.isNull(INDEX_COMPLETION_TIME))
            op.setCompletionTime(new Date(cursor.getLong(INDEX_COMPLETION_TIME)));
        if (!cursor.isNull(INDEX_EXPIRY_TIME))
            op.setRequestExpiryTime(new Date(cursor.getLong(INDEX_EXPIRY_TIME)));
        if (!cursor.isNull(INDEX_EVICTION_TIME))
            op.setEvictionTime(new Date(cursor.getLong(INDEX_EVICTION_TIME)));
        op.setCorrelationId(cursor.getString(INDEX_CORRELATION_ID));
        op.setMagnetUri(MagnetUri.create(ASYNCOP_URI
                + cursor.getLong(INDEX_ID)));
        op.setConstraintClassName(cursor.getString(INDEX_CONSTRAINT_CLZ));
        op.setDescription(cursor.getString(INDEX_DESCRIPTION));
        op.setListenerClassName(cursor.getString(INDEX_LISTENER_CLZ));
        op.setMethodName(cursor.getString(INDEX_METHOD_NAME));
        op.setName(cursor.getString(INDEX_NAME));
        op.setQueueName(cursor.getString(INDEX_QUEUE_NAME));
        op.setToken(cursor.getString(INDEX_TOKEN));
        op.setRequestHash(cursor.getString(INDEX_REQUEST_HASH));
        op.setMethodParamTypes(blobToData(cursor.getBlob(INDEX_METHOD_PARAM_TYPES), null));

        // The row's own encrypted flag, not the current setting, decides whether params and result
        // pass through the shared static cipher.
        AndroidCipher cipher = (cursor.getInt(INDEX_ENCRYPTED) == 0) ? null : getCipher();
        op.setParams(blobToData(cursor.getBlob(INDEX_PARAMS), cipher));
        op.setResult(blobToData(cursor.getBlob(INDEX_RESULT), cipher));
        op.setResultType(cursor.getString(INDEX_RESULT_TYPE));
        op.setContext(blobToData(cursor.getBlob(INDEX_CONTEXT), null));
        op.setThrowableCause(blobToData(cursor.getBlob(INDEX_CAUSE), null));
        if (!cursor.isNull(INDEX_ALLOW_CACHE))
            op.setShouldAcceptCachedValues((cursor.getInt(INDEX_ALLOW_CACHE) == 0) ? false
                    : true);
        if (!cursor.isNull(INDEX_ACCEPTABLE_CACHE_AGE))
            op.setShouldAcceptCachedValuesAgeInMillis(cursor.getLong(INDEX_ACCEPTABLE_CACHE_AGE));
        return op;
    }

    /**
     * SQL NULL maps to null. Otherwise the bytes, decrypted when a cipher is given, are wrapped as
     * application/octet-stream Data whose size is the length after decryption.
     */
    static Data blobToData(byte[] bytes, AndroidCipher cipher) {
        if (bytes == null) {
            return null;
        }
        if (cipher != null) {
            bytes = cipher.decodeToByteArray(bytes);
        }
        return new DataImpl(bytes, bytes.length, "application/octet-stream");
    }
    
    /**
     * Reads getSize() bytes into a buffer, looping because read may return fewer bytes than asked.
     * Size 10 read as 6 then 4 ends with pos 10. Size 0 skips the loop and stores an empty array,
     * which the pos > 0 check keeps from being encrypted.
     */
    private static byte[] dataToBlob(Data data, AndroidCipher cipher) {
        if (data == null) {
            return null;
        }
        int size = (int) data.getSize();
        byte[] buf = new byte[size];
        int pos = 0;
        try {
            InputStream in = data.getInputStream();
            int bytes = 0;
            while (size > 0 && (bytes = in.read(buf, pos, size)) > 0) {
                pos += bytes;
                size -= bytes;
            }
            if (cipher != null && pos > 0) {
                buf = cipher.encodeToByteArray(buf);
            }
            return buf;
        } catch (IOException e) {
            throw new PlatformRuntimeException(e);
        }
    }
    
    
    /**
     * Static accessor used by the static row mapper; it returns null when no cipher could be
     * built.
     */
    static AndroidCipher getCipher() {
        return sCipher;
    }

    /**
     * Resolves the setting in order. An explicit ENABLE_DATA_ENCRYPTION preference wins; otherwise
     * the app's default settings decide; with neither present, only non-debug builds encrypt.
     */
    private boolean isEncryptionEnabled() {
        boolean debugBuild = false;
        try {
            String pkg = mContext.getPackageName();
            String buildConfigClassName = pkg + ".BuildConfig";
            // Reads the app's generated <package>.BuildConfig.DEBUG by reflection. A missing class
            // or field is ignored, leaving debugBuild false.
            Class<?> clz = Class.forName(buildConfigClassName);
            Field f = clz.getDeclaredField("DEBUG");
            debugBuild = f.getBoolean(null);
        } catch (Exception e) {
            // ignore
        }

        if (mSharedPrefs.contains("ENABLE_DATA_ENCRYPTION")) {
            return mSharedPrefs.getBoolean(
                    "ENABLE_DATA_ENCRYPTION", !debugBuild);
        } else {
            MagnetDefaultSettings settings = MagnetDefaultSettings.getInstance(mContext);
            if (settings != null) {
                return settings.getCacheEncryptionEnabled();
            } else {
                // without settings, encryption is off for debug builds
                return !debugBuild;
            }
        }
    }

    /**
     * Failures are printed and swallowed, so the constructor still succeeds and sCipher keeps its
     * previous value. A write with encryption enabled and no cipher then fails in setAsyncOp.
     */
    private void initializeCipher() {
        try {
            AndroidKeychain keychain = AndroidKeychain.initInstance(mContext);
            byte[] key = keychain.getAppKey();
            sCipher = new AndroidCipher(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

  /**
   * In-memory Data over a byte array. Each getInputStream call returns a new stream positioned at
   * the start, so the content can be read more than once.
   */
  static class DataImpl implements Data {
    private long mSize;
    private byte[] mBuf;
    private String mMimeType;
    
    DataImpl(byte[] buf, int size, String mimeType) {
      mBuf = buf;
      mSize = size;
      mMimeType = mimeType;
    }

    @Override
    public String getMimeType() {
      return mMimeType;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(mBuf);
    }

    @Override
    public long getSize() {
      return mSize;
    }

    @Override
    public void dispose() {
      // After dispose the buffer is gone, so the object is not meant to be read again.
      mBuf = null;
      mSize = 0;
      mMimeType = null;
    }

    @Override
    public String toString() {
      // Decodes the bytes with the platform default charset.
      return new String(mBuf);
    }
    
  }

    /**
     * Closes first so the file is no longer held open, then deletes the database file, then lets
     * init recreate an empty table through onCreate. If the delete fails, del is logged as false
     * and init reopens the existing file.
     */
    @Override
    public void reset() throws PlatformRuntimeException {
        close();
        File file = mContext.getDatabasePath(DB_NAME);
        boolean del = file.delete();
        Log.d(TAG, "reset() db deleted=" + del);
        init();
    }
}
