/*
 * Stores configuration attributes as string entries in Android SharedPreferences, and loads them
 * back together with default configurations shipped as ".cproperties" assets under "config.dir".
 * store writes each attribute under a "cfg-" key built from the name and instance id (or a given
 * file name), encoding the value when an encryptor is present. remove deletes every entry whose
 * key starts with the matching prefix. loadAll reads assets first and then groups preference
 * entries into buckets parsed by a PropertiesBasedConfigPersister, so a preference bucket whose
 * key equals an asset's short name replaces it; the result is sorted by configuration name. The
 * class also contributes a FileInfoSource that resolves paths to assets.
 */
package com.priraro.mobile.android.bootstrap;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.Utils;
import com.priraro.common.api.Reference;
import com.priraro.config.api.Configuration;
import com.priraro.config.common.BasicProvider;
import com.priraro.config.common.ConfigPersister;
import com.priraro.config.common.ConfigResource;
import com.priraro.config.common.Environment;
import com.priraro.config.common.PropertiesBasedConfigPersister;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.inject.ServiceRank;
import com.priraro.io.Url;
import com.priraro.io.impl.FileInfoSource;
import com.priraro.io.impl.URLHandler;
import com.priraro.io.spi.AbstractFileSystemExt;
import com.priraro.security.api.encrypt.Encryptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

@ServiceRank(6)
public class SharedPreferencesBasedConfigPersister extends AbstractFileSystemExt implements ConfigPersister {

  private final SharedPreferences sharedAppPrefs;

  private final AssetManager manager;

  /**
   * May be null or hold null; encode and decode then pass values through unchanged.
   */
  private final Reference<Encryptor> allAttrCodec;

  /** Used to prefix all preference keys so we can be sure they are ours */
  public static final String SHARED_PREFS_PREFIX = "cfg";

  /**
   * Static, so every instance shares it. It is filled once under the class lock, and asset listing
   * changes after that first call are not seen.
   */
  private static String[] sAssetDirListCache = null;
  /**
   * Set true only while store or remove builds and commits an edit, and reset in a finally block
   * even when the edit throws.
   */
  private boolean isOrchestratingChange;

  @Inject
  public SharedPreferencesBasedConfigPersister(SharedPreferences sharedAppPrefs, AssetManager manager, Reference<Encryptor> allAttrCodec) {
    this.sharedAppPrefs = sharedAppPrefs;
    this.manager = manager;
    this.allAttrCodec = allAttrCodec;
  }

  @Override
  public void store(ProviderConfiguration<?> config) throws IOException {
    store(config, null);
  }

  @Override
  public void store(ProviderConfiguration<?> config, String fileName) throws IOException {
    Configuration cfg = config.getConfiguration();
    // A configuration with no attributes writes nothing and leaves any entries already stored for
    // it in place.
    if (cfg.getAttributes().isEmpty()) return;
    String name = cfg.getName();
    String instanceId = cfg.getInstanceId();
    // For name "db" and instance id "1" the prefix is "db-1-"; with fileName "x" it is "x-" and
    // the name and instance id are ignored.
    String prefix = (null == fileName ? name + "-" + instanceId : fileName) + "-";
    isOrchestratingChange = true;
    try {
      SharedPreferences.Editor editor = sharedAppPrefs.edit();
      // Only keys present now are written; keys stored earlier but no longer in the attributes
      // stay in the preferences.
      for (String baseKey : cfg.getAttributes().keySet()) {
        String key = prefix + baseKey;
        String value = cfg.getValueAsString(baseKey);
        // For attribute "url" this writes key "cfg-db-1-url".
        editor.putString(SHARED_PREFS_PREFIX + "-" + key, encode(value));
      }
      // commit writes synchronously and returns false if the write failed; the assertion only
      // checks this when assertions are enabled.
      boolean committed = editor.commit();
      assert committed;
    } finally {
      isOrchestratingChange = false;
    }
  }

  /**
   * This is the last step in translating a config value to persistent storage form.
   * The value is encoded when an encryptor is available.
   * 
   * @param value
   *          The value that is being stored in persistent form
   * @return The value to be stored.
   */
  protected String encode(String value) {
    // Both the reference and its content are checked, since either may be null.
    if (null != allAttrCodec && null != allAttrCodec.get()) {
      value = allAttrCodec.get().encodeWithPrefix(value);
    }
    return value;
  }

  /**
   * This translates from how we store it, to what it was when stored.
   * @param value the object to translate
   */
  protected String decode(Object value) {
    // Callers must pass a non-null value; toString turns any stored preference type into text.
    assert null != value;
    String val = value.toString();
    if (null != allAttrCodec && null != allAttrCodec.get()) {
      try {
        return allAttrCodec.get().decodeConditionallyIfPrefix(null, val);
      }
      catch (IOException e) {
        // The IOException is wrapped as unchecked so that decode can be called from the
        // map-building loop in gatherSharedPreferences.
        throw new PlatformRuntimeException(e);
      }
    }
    return val;
  }

  @Override
  public boolean remove(ProviderConfiguration<?> config) throws IOException {
    Configuration cfg = config.getConfiguration();
    String name = cfg.getName();
    String instanceId = cfg.getInstanceId();
    // remove(String) adds the "cfg-" prefix. The trailing "-" keeps "db-1" from also removing
    // "db-10" keys.
    String prefix = name + "-" + instanceId + "-";
    return remove(prefix);
  }

  @Override
  public boolean remove(String fileName) throws IOException {
    // The key set is taken from a snapshot before the edit starts, so removing keys does not
    // disturb the iteration.
    Set<String> allKeys = sharedAppPrefs.getAll().keySet();
    // No "-" is added here, so remove("db") also matches keys such as "cfg-dbx-1-url".
    String prefix = SHARED_PREFS_PREFIX + "-" + fileName;
    isOrchestratingChange = true;
    try {
      SharedPreferences.Editor editor = sharedAppPrefs.edit();
      for (String key : allKeys) {
        // Any key stored under a name starting with the given text is removed.
        if (key.startsWith(prefix)) {
          editor.remove(key);
        }
      }
      boolean committed = editor.commit();
      assert committed;
      // Returns the commit result, so false means the removals were not persisted.
      return committed;
    } finally {
      isOrchestratingChange = false;
    }
  }

  @Override
  public List<ProviderConfiguration<?>> loadAll() throws IOException {
    Map<String,ProviderConfiguration<?>> namedPcs = new HashMap<String,ProviderConfiguration<?>>();
    PropertiesBasedConfigPersister pbcp = new PropertiesBasedConfigPersister(null, Environment.getInstance().getClassResolver());

    // Assets must be gathered first so that stored preferences, put into the same map afterwards,
    // win over shipped defaults.
    gatherAssets(namedPcs, pbcp);
    gatherSharedPreferences(namedPcs, pbcp);

    ArrayList<ProviderConfiguration<?>> list =  new ArrayList<ProviderConfiguration<?>>(namedPcs.values());

    // Entries come from a HashMap, so configurations with equal names end up in no fixed relative
    // order.
    Collections.sort(list, new Comparator<ProviderConfiguration<?>>() {
      @Override
      public int compare(ProviderConfiguration<?> arg0, ProviderConfiguration<?> arg1) {
        return arg0.getConfiguration().getName().compareTo(arg1.getConfiguration().getName());
      }});

    return Collections.unmodifiableList(list);
  }

  /**
   * The assets may have default versions of the config.
   * @param namedPcs Add the assets here.
   * @param pbcp The persister we're building on.
   */
  protected void gatherAssets(Map<String, ProviderConfiguration<?>> namedPcs, PropertiesBasedConfigPersister pbcp) {
    try {
      synchronized (SharedPreferencesBasedConfigPersister.class) {
        // The directory is listed only on the first call.
        if (sAssetDirListCache == null) sAssetDirListCache = manager.list("config.dir");
      }
      String[] names = sAssetDirListCache;
      for (String name : names) {
        // Only ".cproperties" files are read; other assets in the directory are skipped.
        if (!name.endsWith(".cproperties")) continue;
        AssetBasedConfigResource resource = new AssetBasedConfigResource("config.dir", name);
          try {
            ProviderConfiguration<?> pc = pbcp.pcOf(resource);
            if (null == pc) {
              BasicProvider.LAZY.log.configIgnoredNoProviderFound(name);
            }
            else {
              // "db-1.cproperties" becomes the map key "db-1", the same form as a preference
              // bucket name.
              String shortName = name.substring(0, name.length() - ".cproperties".length());
              Object verify = namedPcs.put(shortName, pc);
              assert null == verify;
            }
          }
          catch (PlatformRuntimeException e) {
            BasicProvider.LAZY.log.configIgnoredNoProviderFound(name + " (" + e.getMessage() + ")");
          }
      }
    }
    catch (IOException e) {
      // Only a failure to list the asset directory aborts the whole load.
      throw new PlatformRuntimeException(e);
    }
  }

  /**
   * Get all the shared preferences that belong to us.
   * @param namedPcs Any we find will be added here.
   * @param pbcp The {@link PropertiesBasedConfigPersister}  we're basing
   * this on.
   */
  protected void gatherSharedPreferences(Map<String, ProviderConfiguration<?>> namedPcs, PropertiesBasedConfigPersister pbcp) {
    Map<String, Properties> buckets = new HashMap<String, Properties>();
    // getBucket writes the property name into keyRef, and it is read back straight away when the
    // value is put into the bucket, so these two steps must stay together.
    SimpleReferenceWriteable<String> keyRef = new SimpleReferenceWriteable<String>();
    Map<String, ?> all = sharedAppPrefs.getAll();
    for (Map.Entry<String, ?> e : all.entrySet()) {
      String bucket = getBucket(e.getKey(), keyRef);
      // Keys that are not in this persister's four-part form are skipped.
      if (null == bucket) continue;
      Properties props = buckets.get(bucket);
      if (null == props) {
        props = new Properties();
        buckets.put(bucket, props);
      }
      props.put(keyRef.get(), decode(e.getValue()));
    }

    if (!buckets.isEmpty()) {
      SimpleReferenceWriteable<String> nameRef     = new SimpleReferenceWriteable<String>();
      SimpleReferenceWriteable<String> instanceRef = new SimpleReferenceWriteable<String>();
      for (Map.Entry<String, Properties> e : buckets.entrySet()) {
        String name = e.getKey();
        // parse fills keyRef, nameRef and instanceRef from the bucket name; keyRef can be reused
        // because the property-name loop is finished.
        pbcp.parse(name, keyRef, nameRef, instanceRef);
        try {
          ProviderConfiguration<?> pc = pbcp.pcOf(e.getValue(), keyRef.get(), nameRef, instanceRef.get());
          Object prev = namedPcs.put(name, pc);
          // A replaced entry, such as an asset default of the same name, is logged rather than
          // kept.
          if (null != prev) BasicProvider.LAZY.log.configReplacement(name, prev, pc);
        }
        catch (Exception e1) {
          BasicProvider.LAZY.log.configIgnoredNoProviderFound(name + " (" + e1.getMessage() + ")");
        }
      }
    }
  }

  /**
   * Given a key, split out the parts.
   * @param key The individual preference or key name.
   * @param keyRef Gets the actual property name.
   * returns the bucket or null.
   */
  protected String getBucket(String key, SimpleReferenceWriteable<String> keyRef) {
    String[] split = Utils.simpleSplit(key, "-");
    // Requires exactly four parts with "cfg" first. For "cfg-db-1-url" the bucket is "db-1" and
    // the property is "url"; a key whose parts themselves contain "-", such as
    // "cfg-db-1-pool-size", yields more parts and returns null.
    if (4 != split.length || !split[0].equals(SHARED_PREFS_PREFIX)) return null;
    String bucket = split[1] + "-" + split[2];
    keyRef.set(split[3]);
    return bucket;
  }

  @Override
  public FileInfoSource buildSource(SystemConfiguration sysCfg, List<File> directories, final String tag, List<FileInfoSource> providers) {
    // The asset source is handed back by adding it to the providers list.
    providers.add(new FileInfoSource() {
      @Override
      public Enumeration<Url> getUrls(String path) {
        Collection<Url> result = null;

        Url url = new AssetBasedConfigResource(tag, path);
        // A path counts as found only if the asset can be opened; otherwise an empty enumeration
        // is returned.
        if (url.exists()) result = Collections.singleton(url);

        if (null == result) result = Collections.emptySet();
        return Collections.enumeration(result);
      }

      @Override
      public File getPhysicalFile(String path) {
        // The tag is not used here, so the File is built from the path alone and may not exist on
        // disk.
        Url url = new AssetBasedConfigResource(null, path);
        String pathStr = url.getPath();
        assert null != pathStr;
        return new File(pathStr);
      }
    });
    return null;
  }

  @Override
  public List<URLHandler> buildUrlHandlers(SystemConfiguration sysCfg, List<File> directories, String tag, List<URLHandler> handlers) {
    // The handler list is returned unchanged, and no handlers are added.
    return handlers;
  }

  /**
   * A Url whose location is an asset path, read through the outer class's AssetManager.
   */
  private class AssetBasedConfigResource extends Url implements ConfigResource {
    private final String name;
    private final String path;

    public AssetBasedConfigResource(String rootDir, String name) {
      super(null);
      this.name = name;
      File file = null;
      // With no root directory the name is the whole path; otherwise "config.dir" and
      // "db-1.cproperties" give "config.dir/db-1.cproperties".
      if (null == rootDir) file = new File(name);
      else {
        file = new File(rootDir);
        // getName() returns the field assigned above, so that assignment must come first.
        file = new File(file, getName());
      }
      this.path = file.getPath();
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getPath() { return path; }

    @Override
    public boolean exists() {
      // Existence is tested by opening the asset, and any exception counts as absent. The stream
      // is closed in all cases, with close errors ignored.
      InputStream is = null;
      try {
        is = openStream();
        return (null != is);
      }
      catch (Exception e) { return false; }
      finally {
        if (null != is) {
          try {
            is.close();
          }
          catch (IOException e) { }
        }
      }
    }

    @Override
    public InputStream openStream() throws IOException {
      // ACCESS_BUFFER asks AssetManager to load the content into memory, which suits small
      // configuration files.
      return manager.open(path, AssetManager.ACCESS_BUFFER);
    }
  }
}
