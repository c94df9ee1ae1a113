package com.priraro.android.async;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * An instance of a geolocation store for setting geofence points. Each GeoStore
 * is created with a name value, and all data is persisted on the device with
 * this name. In this implementation there is a mapping of the individual geo
 * fence entries in all local geo stores to allow for quickly matching new
 * location information with points in the defined store(s).
 */
public class GeoStore {
    /**
     * A geofence store keeps entries in memory, mirrors them to a private properties file, and
     * registers enabled ones with Play services geofencing.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "GeoStore";

    private static final String NOT_READY =
        "Not connected to LocationClient yet; try again.";

    /**
     * The name of the default GeoStore.
     */
    public static final String DEFAULT_STORE = "default";

    /**
     * Values are milliseconds: 10 000 ms is 10 s and 60 000 ms is 1 min. onConnected requests
     * updates at the 1 min interval.
     */
    private static final long INTERVAL_FOR_FG = 1000 * 10;
    private static final long INTERVAL_FOR_BG = 1000 * 60;

    private Context mContext;
    private String mFileName;
    private HashMap<String, GeofenceEntry> mEntries = new HashMap<String, GeofenceEntry>();
    /**
     * Indexed by the geofence transition bit mask: ENTER is 1 and EXIT is 2, so index 3 means
     * both.
     */
    static final String[] TRANSITION_TYPES = {
            "NONE", "ENTER", "EXIT", "ENTER|EXIT"
    };

    private LocationClient mLocClient;
    /**
     * Latched result of the last geofence event. Set only by evalConstraintState, and cleared by
     * the next evaluation, clear() or remove().
     */
    private boolean mIsAllowed;

    /**
     * One GeoStore per name for the life of the process. Later getInstance calls return the cached
     * store and ignore the Context they pass.
     */
    private static HashMap<String, GeoStore> sMap =
        new HashMap<String, GeoStore>();

    private final static String PREFIX = "geostore.";
    private final static String SUFFIX = ".props";

    /**
     * File names have the form prefix + storeName + suffix, e.g. "geostore.default.props" for
     * store "default".
     */
    private static FilenameFilter STORENAME_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.startsWith(PREFIX) && filename.endsWith(SUFFIX);
        }
    };

    /**
     * Enumerate all the available GeoStores
     * 
     * @param context
     *            the valid Context needed for enumeration
     * @return the list of all GeoStore instances
     */
    public static List<GeoStore> getAllInstances(Context context) {
        ArrayList<GeoStore> list = new ArrayList<GeoStore>();

        File dir = context.getFilesDir();
        File[] files = dir.listFiles(STORENAME_FILTER);
        for (File file : files) {
            String name = file.getName();
            // Strip the prefix and suffix to get the store name. getInstance then creates and
            // connects any store not cached yet.
            list.add(getInstance(context, name.substring(PREFIX.length(),
                name.length() - SUFFIX.length())));
        }
        if (DEBUG) {
            Log.d(TAG, "getAllInstances(): " + list);
        }
        return list;
    }

    /**
     * Get a GeoStore which is uniquely identified by its storeName
     * 
     * @param context
     *            the valid Context needed for enumeration
     * @param storeName
     *            the name of this store instance
     * @return the GeoStore instance.
     */
    public static GeoStore getInstance(Context context, String storeName) {
        GeoStore store = sMap.get(storeName);
        if (store == null) {
            store = new GeoStore(context, storeName);
            store.load();
            // connect() is asynchronous, so the returned store may not be ready; callers check
            // isReady() or call waitForReady().
            store.connect();

            sMap.put(storeName, store);
        }
        return store;
    }
    
    /**
     * Remove a GeoStore and disconnect it.
     * 
     * @param storeName unique name of the store
     */
    public static void removeInstance(String storeName) {
        GeoStore gs = sMap.remove(storeName);
        if (gs != null) {
            gs.disconnect();
        }
    }

    /**
     * Contains the data and operations on a location-based point where an event
     * should be generated depending on the current position with respect to the
     * defined radius value
     */
    public static class GeofenceEntry {

        /**
         * Tokens written to and read from the store file. Parsing tests for "in" and "enabled"
         * exactly; any other text reads as out or disabled.
         */
        private static final String ENABLED = "enabled";
        private static final String DISABLED = "disabled";
        private static final String IN = "in";
        private static final String OUT = "out";
        /**
         * GeoStore reads these fields directly, and add() may fill mLocation from the postal code.
         */
        private String mId;
        private String mPostal;
        private Address mLocation;
        /**
         * The id doubles as the Play services geofence request id, which is how an event is mapped
         * back to its entry.
         */
        private float mRadius;
        private long mDuration;
        private boolean mIn;
        private boolean mEnabled;

        /**
         * Instantiate a new GeofenceEntry instance.
         * 
         * @param id
         *            the unique name used to identify this entry. (must be
         *            unique across all GeoStores as this is attribute is used
         *            to generate callbacks to clients)
         * @param postal
         *            an optional postal code used to create a location-point
         * @param location
         *            the geolocation point for this entry
         * @param radius
         *            the radius around the location that defines an
         *            entry/exit event
         * @param duration
         *            number of milliseconds that the associated Geofence will
         *            exist, or NEVER_EXPIRE for no expiration
         * @param in
         *            boolean - place an event when the device is in (true) or
         *            out (false) the defined radius surrounding the point
         *            defined by location
         * @param enabled
         *            boolean - whether this geofence is active
         */
        public GeofenceEntry(String id, String postal, Address location,
            float radius, long duration, boolean in, boolean enabled) {
            mId = id;
            mPostal = postal;
            mLocation = location;
            mRadius = radius;
            mDuration = duration;
            mIn = in;
            mEnabled = enabled;
        }

        /**
         * @return the unique id for this GeofenceEntry instance
         */
        public String getId() {
            return mId;
        }

        /**
         * @return the radius value
         */
        public float getRadius() {
            return mRadius;
        }

        /**
         * @return postal code used to create the Address for this entry.
         */
        public String getPostal() {
            return mPostal;
        }

        /**
         * @return Address that represents the geolocation for this entry.
         */
        public Address getLocation() {
            return mLocation;
        }

        /**
         * The length a geofence will remain in LocationServices before
         * evicting it.
         * 
         * @return the duration in milliseconds
         */
        public long getExpirationDuration() {
            return mDuration;
        }

        /**
         * Whether the event applies when the device is inside or outside the
         * radius.
         * 
         * @return true for inside, false for outside.
         */
        public boolean isIn() {
            return mIn;
        }

        /**
         * If true, this geofence will be a live, active hit point, otherwise it
         * holds state for display only purposes.
         * 
         * @return true if active, false if just state info.
         */
        public boolean isEnabled() {
            return mEnabled;
        }

        /**
         * Enable or disable this geofence.
         * 
         * @param isEnabled
         *            boolean - true for this geofence to be active.
         */
        public void setEnabled(boolean isEnabled) {
            mEnabled = isEnabled;
        }

        /**
         * Set the location for this entry.
         * 
         * @param location
         *            the new location to be used for a Geofence. Note the
         *            location is an android Address
         */
        public void setLocation(Address location) {
            this.mLocation = location;
        }
    }

    /**
     * Callback handler for GeoStore Connections
     */
    private GooglePlayServicesClient.ConnectionCallbacks mConnectionCallbacks =
        new GooglePlayServicesClient.ConnectionCallbacks() {

            // Once connected, ask for periodic balanced-power updates; the listener only logs.
            // Notify after the client is usable so waitForReady wakes into a ready store.
            public void onConnected(Bundle bundle) {

                LocationRequest req = LocationRequest.create();
                req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                req.setInterval(INTERVAL_FOR_BG);
                mLocClient.requestLocationUpdates(req, mLocationListener);
                synchronized (GeoStore.this) {
                    GeoStore.this.notifyAll();
                }
                if (DEBUG) {
                    Log.d(TAG, "onConnected() bundle=" + bundle);
                }
            }

            public void onDisconnected() {
                if (DEBUG) {
                    Log.d(TAG, "onDisconnected()");
                }
                // Dropping the client makes isReady() false and lets connect() build a new one.
                mLocClient = null;
            }
        };

    private GeoStore(Context context, String storeName) {
        mContext = context.getApplicationContext();
        this.mFileName = PREFIX + storeName + SUFFIX;
    }

    /**
     * Alters the constraint state according to the current state and the
     * triggered state per the Intent. This gets called by the Geofence
     * BroadcastReceiver when a geofence event has occurred.
     * 
     * @param intent
     *            the Intent delivered to the BroadcastReceiver which holds the
     *            id of the geofence matched.
     * @return a value to indicate if a match occurred and the constraint state
     *         has changed.
     */
    boolean evalConstraintState(Intent intent) {
        // Reset first, so an event matching none of this store's entries leaves the store not
        // allowed.
        mIsAllowed = false;
        int curTransition = LocationClient.getGeofenceTransition(intent);
        List<Geofence> fences = LocationClient
            .getTriggeringGeofences(intent);

        // Ids registered by other stores are not in mEntries and are skipped. The first entry
        // whose direction matches the event sets the latch.
        for (Geofence fenceData : fences) {
            GeofenceEntry entry = mEntries.get(fenceData.getRequestId());
            if (entry == null) {
                if (DEBUG) {
                    Log.d(TAG, "evalConstraintState(" + mFileName + ") id="
                        + fenceData.getRequestId() + " not found, # entries="
                        + mEntries.size());
                }
            } else {
                // Geofences are registered for both ENTER and EXIT, so the entry's direction is
                // checked here: an "in" entry needs ENTER and an "out" entry needs EXIT.
                int transition = entry.isIn()
                    ? Geofence.GEOFENCE_TRANSITION_ENTER
                    : Geofence.GEOFENCE_TRANSITION_EXIT;
                if (DEBUG) {
                    Log.d(TAG, "evalConstraintState(" + mFileName + ") id="
                        + fenceData.getRequestId() + ", entry.in="
                        + entry.isIn() + ", current.transition="
                        + TRANSITION_TYPES[curTransition]);
                }
                if (transition == curTransition) {
                    mIsAllowed = true;
                    break;
                }
            }
        }
        if (DEBUG) {
            Log.d(TAG, "evalConstraintState(" + mFileName + ") intent="
                + intent + ", isAllow=" + mIsAllowed);
        }
        return mIsAllowed;
    }

    /**
     * @return true if the current location-state matches a defined radius/point
     *         of interest.
     */
    boolean isConstraintStateMet() {
        // A latched geofence match wins. Otherwise check the last known location against the
        // entries, which needs the store to be ready.
        if (mIsAllowed) {
            if (DEBUG) {
                Log.d(TAG, "isConstraintStateMet(" + mFileName + ") isAllowed="
                    + mIsAllowed);
            }
            return mIsAllowed;
        }
        Address currAddr = isReady() ? getCurrentLocation() : null;
        if (currAddr == null) {
            return false;
        }
        GeofenceEntry s = matchGeofence(currAddr);
        if (DEBUG) {
            Log.d(TAG,
                "isConstraintStateMet(" + mFileName + ") matchGeofence()="
                    + (s != null));
        }
        return (s != null);
    }

    private LocationListener mLocationListener = new LocationListener() {

        public void onLocationChanged(Location loc) {
            if (DEBUG) {
                Log.d(TAG, "onLocationChanged() loc=" + loc);
            }
        }
    };

    /**
     * @param a
     *            Address to match against this instance's location-based data
     * @return the GeofenceEntry which matches the location, or null if none
     *         match.
     */
    public GeofenceEntry matchGeofence(Address a) {
        // Returns the first match in HashMap order, which is unspecified when several entries
        // match. Disabled or unlocated entries never match.
        for (GeofenceEntry entry : mEntries.values()) {
            if (entry.mLocation == null || !entry.isEnabled()) {
                continue;
            }
            if (DEBUG) {
                // delta is distance minus radius; a "+" prefix marks a point beyond the radius.
                float delta =
                    GeoUtil.distFrom(a.getLatitude(), a.getLongitude(),
                        entry.mLocation.getLatitude(),
                        entry.mLocation.getLongitude())
                        - entry.mRadius;

                Log.d(TAG, "matchGeofence(" + entry.getId() + ") delta="
                    + (delta > 0
                        ? "+"
                        : "") + delta);
            }
            // Matches when inside-ness equals mIn, so an out entry matches any point outside its
            // circle.
            if (entry.mIn == GeoUtil.inCircle(a, entry.mLocation, entry.mRadius)) {
                if (DEBUG) {
                    Log.d(TAG, "matchGeofence(" + entry.getId() + ") true");
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * @return true if this store connection is established and available
     */
    public boolean isReady() {
        return (mLocClient != null && mLocClient.isConnected());
    }

    /**
     * Wait up to timeout milliseconds for the store to be ready.
     * 
     * @param timeout
     *            in milliseconds.
     */
    public void waitForReady(long timeout) {
        // Holding the monitor, onConnected cannot notify between the check and wait(). wait(0)
        // waits with no limit. Callers must recheck isReady(), since a timeout or interrupt
        // returns silently.
        synchronized (this) {
            if (isReady()) {
                return;
            }
            try {
                wait(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    void connect() {
        if (mLocClient == null || !mLocClient.isConnecting()
            || !mLocClient.isConnected()) {
            mLocClient =
                new LocationClient(mContext, mConnectionCallbacks,
                    mFailedListener);
            mLocClient.connect();
        }
    }

    void disconnect() {
        if (mLocClient != null
            && (mLocClient.isConnected() || mLocClient.isConnecting())) {
            mLocClient.disconnect();
        }
    }

    /**
     * @return the GPS location for the current device
     */
    public Address getCurrentLocation() {
        // Null only when Play services has no last fix. The Address carries just latitude and
        // longitude, with a null locale.
        if (!isReady()) {
            throw new IllegalStateException(NOT_READY);
        }
        Location loc = mLocClient.getLastLocation();
        if (loc == null) {
            return null;
        }
        Address a = new Address(null);
        a.setLatitude(loc.getLatitude());
        a.setLongitude(loc.getLongitude());
        return a;
    }

    /**
     * Create an enabled entry at the current device location.
     * 
     * @param id
     *            unique name for the data point
     * @param rad
     *            the radius around the current location
     * @param dur
     *            the expiration duration in milliseconds
     * @param in
     *            true for an inside event, false for an outside event
     * @return the new entry, or null if the current location is unknown
     */
    public GeofenceEntry createMyLocation(String id, float rad, long dur,
        boolean in) {
        // The entry is only built, not stored or registered; pass it to add() for that.
        Address location = getCurrentLocation();
        if (location == null) {
            return null;
        }
        return new GeofenceEntry(id, null, location, rad, dur, in, true);
    }

    private GooglePlayServicesClient.OnConnectionFailedListener mFailedListener =
        new GooglePlayServicesClient.OnConnectionFailedListener() {
            public void onConnectionFailed(ConnectionResult result) {
                Log.e(TAG, "onConnectionFailed: result=" + result);
            }
        };

    /**
     * List the geofence points associated with this GeoStore
     * 
     * @return the collection of GeofenceEntry objects for this GeoStore
     */
    public Collection<GeofenceEntry> getEntries() {
        return mEntries.values();
    }

    /**
     * Obtain a GeofenceEntry based on it's id
     * 
     * @param id
     *            the id of the GeofenceEntry
     * @return the GeofenceEntry represented by the id value
     */
    public GeofenceEntry get(String id) {
        return mEntries.get(id);
    }

    private List<Geofence> toGeofences(List<GeofenceEntry> list) {
        ArrayList<Geofence> array = new ArrayList<Geofence>();
        if (list != null) {
            for (GeofenceEntry entry : list) {
                if (entry == null) {
                    continue;
                }
                Address location = entry.getLocation();
                // Disabled or unlocated entries are kept in the store but never registered.
                if (!entry.isEnabled() || location == null) {
                    continue;
                }
                Geofence.Builder builder =
                    new Geofence.Builder()
                        .setCircularRegion(location.getLatitude(),
                            location.getLongitude(), entry.getRadius())
                        .setExpirationDuration(entry.getExpirationDuration())
                        .setTransitionTypes(
                            Geofence.GEOFENCE_TRANSITION_ENTER
                                | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setRequestId(entry.getId());
                array.add(builder.build());
            }
        }
        return array;
    }

    /**
     * Splits str at each delimiter, keeping empty tokens between repeated
     * delimiters. Text after the last delimiter is not returned; missing
     * tokens are left null.
     * 
     * @param str
     *            the source string to be parsed
     * @param sep
     *            the delimiter char to be searched for
     * @param maxcount
     *            the maximum number of tokens to parse
     * @return an array of maxcount tokens
     */
    private static String[] split(String str, char sep, int maxcount) {
        // Each token ends at a delimiter, since putEntry ends every field with '|'. Example:
        // "a||b|" with maxcount 6 gives ["a", "", "b", null, null, null].
        String[] array = new String[maxcount];
        int index = 0;
        for (int i = 0; index < maxcount; i++) {
            int n = str.indexOf(sep, i);
            if (n < 0) {
                break;
            }
            array[index++] = str.substring(i, n);
            // The loop's i++ then starts the next token just past this delimiter.
            i = n;
        }
        return array;
    }

    // location | postal | radius | duration | in/out | enabled/disabled |

    private GeofenceEntry parseEntry(Properties props, String name) {
        Address addr = null;
        String postal = null;

        String data = (String) props.get(name);

        // Fields in order: location, postal, radius, duration, in/out, enabled/disabled.
        String[] array = split(data, '|', 6);

        if (DEBUG) {
            Log.d(TAG, "parseEntry(" + mFileName + ") id=" + name
                + ", entry=" + data);
        }

        // The location token wins; the postal code is geocoded only when no location was stored.
        if (array[0].length() > 0) {
            addr = GeoUtil.parseGeoLocation(array[0]);
        }

        postal = array[1];
        if (addr == null && postal != null) {
            addr = GeoUtil.getGeoFromPostal(mContext, postal);
        }

        float radius = Float.parseFloat(array[2]);
        // An empty duration means Geofence.NEVER_EXPIRE.
        Long duration = Geofence.NEVER_EXPIRE;
        if (array[3].length() > 0) {
            duration = Long.valueOf(array[3]);
        }
        boolean in = GeofenceEntry.IN.equals(array[4]);
        boolean enabled = GeofenceEntry.ENABLED.equals(array[5]);
        
        return new GeofenceEntry(name, postal, addr, radius, duration, in, enabled);
    }

    private void putEntry(Properties props, GeofenceEntry entry) {
        String postal = entry.getPostal();
        // A missing location or postal code is written as an empty token, so parseEntry still sees
        // six fields.
        String location = GeoUtil.addressToString(entry.getLocation());
        if (location == null) {
            location = "";
        }
        if (postal == null) {
            postal = "";
        }
        String in = (entry.isIn()
            ? GeofenceEntry.IN
            : GeofenceEntry.OUT);
        String enabled = (entry.isEnabled()
            ? GeofenceEntry.ENABLED
            : GeofenceEntry.DISABLED);

        StringBuilder sb = new StringBuilder();
        // location | postal | radius | duration | in/out | enabled/disabled |
        sb.append(location).append('|');
        sb.append(postal).append('|');
        sb.append(entry.getRadius()).append('|');
        sb.append(entry.getExpirationDuration()).append('|');
        sb.append(in).append('|');
        sb.append(enabled).append('|');
        props.put(entry.getId(), sb.toString());
    }

    /**
     * Check if this Geo Store has persisted data.
     * 
     * @return true if the local file of this Geo Store holds data, otherwise
     *         false.
     */
    public boolean exists() {
        File file = mContext.getFileStreamPath(mFileName);
        if (!file.exists()) {
            return false;
        }
        Properties props = new Properties();
        FileInputStream in = null;
        try {
            in = mContext.openFileInput(mFileName);
            props.load(in);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return !props.isEmpty();
    }

    /**
     * Remove all of the entries in this store and delete the local file
     */
    public void clear() {
        // Registered geofences exist only for ids in mEntries, so the client must be ready only
        // when there is something to unregister.
        mIsAllowed = false;
        if (mEntries.size() > 0) {
            if (!isReady()) {
                throw new IllegalStateException(NOT_READY);
            }
            ArrayList<String> ids = new ArrayList<String>();
            ids.addAll(mEntries.keySet());
            mLocClient.removeGeofences(ids, mOnRemoveResultListener);
        }
        mEntries.clear();
        File file = mContext.getFileStreamPath(mFileName);
        file.delete();
    }

    /**
     * Load all of the entries in this store from local persistent storage.
     * 
     * @return this list of geo fence entries
     */
    public List<GeofenceEntry> load() {
        // Replaces the in-memory entries with the file's contents. Each property key is an entry
        // id. Loaded entries are not registered with Play services. A missing file gives an empty
        // list.
        ArrayList<GeofenceEntry> list = new ArrayList<GeofenceEntry>();

        if (mEntries.size() > 0) {
            mEntries.clear();
        }

        FileInputStream in = null;
        try {
            in = mContext.openFileInput(mFileName);
            Properties props = new Properties();
            props.load(in);
            for (Object k : props.keySet()) {
                String name = (String) k;
                GeofenceEntry entry = parseEntry(props, name);
                if (entry == null) {
                    continue;
                }
                mEntries.put(entry.getId(), entry);
            }
            list.addAll(mEntries.values());
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return list;
    }

    /**
     * Rewrites the whole file from mEntries. Only IOExceptions other than FileNotFoundException,
     * including close failures, reach the caller.
     */
    private void save() throws IOException {
        FileOutputStream stream = null;
        try {
            stream = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
            Properties props = new Properties();
            for (GeofenceEntry entry : mEntries.values()) {
                putEntry(props, entry);
            }
            props.store(stream, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Add geofence points for this GeoStore instance
     * 
     * @param entries
     *            the entries to add
     * @param saveNow
     *            if true, save the list to local device storage in this call
     * @return true if successful, or false if no entries were given or saving
     *         failed
     */
    public boolean add(GeofenceEntry[] entries, boolean saveNow) {
        // The client must be ready even when saveNow is false, because enabled entries are
        // registered at the end.
        if (!isReady()) {
            throw new IllegalStateException(NOT_READY);
        }
        if (entries == null || entries.length == 0) {
            return false;
        }
        for (GeofenceEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // Resolve a missing location from the postal code. An entry is kept if it has either a
            // location or a postal code.
            if (entry.mLocation == null && entry.mPostal != null) {
                entry.mLocation = GeoUtil.getGeoFromPostal(mContext, entry.mPostal);
            }

            if (entry.mLocation != null || entry.mPostal != null) {
                mEntries.put(entry.getId(), entry);
            }
        }
        // Saving comes before registration, so a save failure returns false without registering
        // anything.
        if (saveNow) {
            try {
                save();
            } catch (IOException e) {
                return false;
            }
        }

        // Built from the caller's array; entries still without a location are skipped by
        // toGeofences.
        List<Geofence> list = toGeofences(Arrays.asList(entries));

        // Request code 0 and the fixed action make every store share one PendingIntent, so all
        // geofence events reach LocationReceiver. FLAG_UPDATE_CURRENT keeps that single intent.
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(mContext, 0, new Intent(
                LocationReceiver.LOCATION_CHANGE_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Returns true even when no entry could be registered.
        if (list.size() > 0) {
            mLocClient.addGeofences(list, pendingIntent,
                mOnAddResultListener);
        }
        return true;
    }

    /**
     * Remove the entries associated with the name ids from the GeoStore.
     * 
     * @param ids
     *            the unique names used to match and then remove entries
     * @param saveNow
     *            boolean if true, save this data to persistent storage as part
     *            of the call
     * @return true if successful
     */
    public boolean remove(String[] ids, boolean saveNow) {
        if (!isReady()) {
            throw new IllegalStateException(NOT_READY);
        }
        // Clear the latch before unregistering, so a removed fence cannot keep the constraint met.
        mIsAllowed = false;
        mLocClient.removeGeofences(Arrays.asList(ids),
            mOnRemoveResultListener);
        for (String id : ids) {
            mEntries.remove(id);
        }
        if (saveNow) {
            try {
                save();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    private LocationClient.OnAddGeofencesResultListener mOnAddResultListener = new LocationClient.OnAddGeofencesResultListener() {
        public void onAddGeofencesResult(int status, String[] geofenceRequestIds) {
            StringBuilder sb = new StringBuilder();
            for (String s : geofenceRequestIds) {
                sb.append(s).append(',');
            }
            if (DEBUG) {
                Log.d(TAG, "onAddGeofencesResult() status=" + status + ", ids="
                    + sb.toString());
            }
        }

    };

    private LocationClient.OnRemoveGeofencesResultListener mOnRemoveResultListener =
        new LocationClient.OnRemoveGeofencesResultListener() {

            public void onRemoveGeofencesByRequestIdsResult(int status,
                String[] geofenceRequestIds) {
                StringBuilder sb = new StringBuilder();
                for (String s : geofenceRequestIds) {
                    sb.append(s).append(',');
                }
                if (DEBUG) {
                    Log.d(TAG, "onRemoveGeofencesByRequestIdsResult() stat="
                        + status + ", ids=" + sb.toString());
                }
            }

            public void onRemoveGeofencesByPendingIntentResult(int statusCode,
                PendingIntent pendingIntent) {
                if (DEBUG) {
                    Log.d(
                        TAG,
                        "onRemoveGeofencesByPendingIntentResult() stat="
                            + statusCode + ", pendIntent=" + pendingIntent);
                }
            }
        };

    @Override
    public String toString() {
        return "[name=" + mFileName + ", isAllowed=" + mIsAllowed
            + ", # entries=" + mEntries.size() + "]";
    }
}
