/*
 * Encrypts security-sensitive configuration attributes before they are persisted and decrypts them
 * when they are loaded for runtime use. It acts as a link in a configuration interceptor chain. On
 * the first configuration whose schema has a sensitive attribute, it builds an encryptor once,
 * from the security properties file or from configuration.ini overrides. From then on, each
 * intercepted call rewrites the runtime and persisted provider configurations through the encode
 * and decode helpers. The shared state is the encryptor and an initialized flag, guarded by the
 * synchronized init.
 */
package com.priraro.security.api.encrypt;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.base64.Base64;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.common.Utils;
import com.priraro.config.api.Configuration;
import com.priraro.config.common.NamedHandler;
import com.priraro.config.spi.ConfigurationInterceptor;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.PropertyOverrides;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.i18n.PlatformResources;
import com.priraro.inject.Optional;
import com.priraro.inject.ServiceRank;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;
import com.priraro.io.PhysicalFileType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@ServiceRank(3)
public class ConfigEncryptorInterceptor implements ConfigurationInterceptor {

  /**
   * Holder class: the logger and constants are set up only when first touched, on the first init
   * or on the first base64 prefix check.
   */
  static class LAZY {
    static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    static final String BASE64 = "{base64}";
    static final String FILENAME = "Security-1.cproperties";
  }

  @Inject
  private FileSystem fs;

  @Inject @Optional
  private Encryptor sysEncryptor;

  @Inject
  private Base64 base64;

  @Inject
  private ConfiguredProviders cfgProviders;

  @Inject
  @Optional
  private PropertyOverrides iniOverrides;

  /**
   * Volatile so the unsynchronized check in intercept sees the value written inside the
   * synchronized init. Together these form a double-checked lazy initialization.
   */
  private volatile boolean initialized;

  private Encryptor encryptor;

  /**
   * Every codec step reads the encryptor through this getter, so a subclass can swap it in one
   * place.
   */
  protected Encryptor getEncryptor() {
    return encryptor;
  }

  @Override
  public void intercept(SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef,
                        SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef,
                        SimpleReferenceWriteable<Boolean> persistCfgRef,
                        Chain chain) {
    // The encryptor is only set up once a schema actually carries a sensitive attribute;
    // configurations without one pass straight to the chain.
    AttributeSchema schema = runtimePcRef.get().getConfiguration().getAttributeSchema();
    if ((null != schema) && hasSecuritySensitive(schema)) {
      if (!initialized) {
        init();
      }

      // Stays null when init found no usable security configuration. Values then pass through
      // unchanged.
      if (null != getEncryptor()) {
        maybeIntercept(runtimePcRef, persistPcRef, persistCfgRef);
      }
    }

    // The shortcircuit behaviour can be controlled by subclasses
    if ((null != chain) && (null == schema || !shouldShortcircuitChain(schema))) {
      chain.proceed(runtimePcRef, persistPcRef, persistCfgRef, chain);
    }
  }

  protected boolean shouldShortcircuitChain(AttributeSchema schema) {
    return false;
  }

  protected void maybeIntercept(SimpleReferenceWriteable<ProviderConfiguration<?>> runtimePcRef,
                                SimpleReferenceWriteable<ProviderConfiguration<?>> persistPcRef,
                                SimpleReferenceWriteable<Boolean> persistCfgRef) {
    // Callers must have checked for an encryptor first, since encode and decode dereference it
    // without checks.
    assert null != getEncryptor();

    ProviderConfiguration<?> pc;
    Map<String, AttributeType<?>> schemaMap = null;

    // First decrypt, if necessary, the content in runtimePcRef
    pc = runtimePcRef.get();
    // Captured before runtimePcRef is replaced below, so later comparisons are made against the
    // attributes as originally loaded.
    final Map<String, Object> origRuntimeAttributes = null != pc ? pc.getConfiguration().getAttributes() : null;
    if (null != pc) {
      boolean changed = false;
      Properties newProps = new Properties();
      final Configuration cfg = pc.getConfiguration();
      AttributeSchema schema = cfg.getAttributeSchema();
      if (null == schemaMap) {
        // Built once from the runtime schema, so alternate attribute names resolve to the same
        // type.
        schemaMap = normalize(schema);
      }
      for (String key : cfg.getAttributes().keySet()) {
        final String val = cfg.getValueAsString(key);
        AttributeType<?> type = attributeTypeOf(schemaMap, key);
        boolean b = decode(newProps, schema, key, type, val);
        changed |= b;
      }

      // A new provider configuration is built only when some value was actually decoded. It keeps
      // the original file path and the first config type, so an unchanged configuration keeps its
      // identity.
      if (changed) {
        String fileName = pc.getFileNamePath();
        pc = cfgProviders.createProviderConfiguration(cfg.getName(),
                                                      cfg.getInstanceId(),
                                                      newProps,
                                                      pc.getConfigTypes().iterator().next());
        if (null != fileName) {
          pc.setFileNamePath(fileName);
        }
        runtimePcRef.set(pc);
      }
    }

    // Next, encrypt if necessary the content that would be persisted
    pc = persistPcRef.get();
    // Default configurations are not rewritten for persistence.
    if ((null != pc) && !pc.isDefaultConfig()) {
      boolean changed = false;
      Properties newProps = new Properties();
      final Configuration cfg = pc.getConfiguration();
      final AttributeSchema schema = cfg.getAttributeSchema();
      // The persisted configuration may have a different schema than the runtime one, so the map
      // is rebuilt here.
      schemaMap = normalize(schema);
      for (Map.Entry<String, Object> e : cfg.getAttributes().entrySet()) {
        final String key = e.getKey();
        AcceptType at = accept(cfg, key, schema);
        if (AcceptType.SKIP == at) {
          Object val = e.getValue();
          // Each helper returns true only if the stored value differs from the original runtime
          // attribute. A value that was loaded already encrypted, and is re-emitted identically,
          // does not count as a change.
          boolean b = put(newProps, key, val, origRuntimeAttributes);
          changed |= b;
        } else {
          String val = cfg.getValueAsString(key);
          if (null != val) {
            AttributeType<?> type = attributeTypeOf(schemaMap, key);
            if (AcceptType.ENCODE == at) {
              boolean b = encode(newProps, schema, key, type, val, origRuntimeAttributes);
              changed |= b;
            } else {
              boolean b = base64Encode(newProps, key, val, origRuntimeAttributes);
              changed |= b;
            }
          }
        }
      }

      // Special case for the Security bean - recalculate the current security hash
      try {
        ProviderConfiguration<?> runtimePc = runtimePcRef.get();
        if ((null != runtimePc) && "Security".equals(runtimePc.getConfiguration().getName())) {
          // The hash is recomputed from the decoded runtime bean, so the persisted hash always
          // matches the credentials now in use. Any failure is wrapped, for example an unknown
          // digest algorithm or a bean of another class.
          String xhash = calcHash((SecurityConfigBean) runtimePc.getConfigBean());
          boolean b = put(newProps, "hash", xhash, origRuntimeAttributes);
          changed |= b;
        }
      } catch (Exception ex) {
        throw new PlatformRuntimeException(ex);
      }

      if (changed) {
        String fileName = pc.getFileNamePath();
        pc = cfgProviders.createProviderConfiguration(cfg.getName(),
                                                      cfg.getInstanceId(),
                                                      newProps,
                                                      pc.getConfigTypes().iterator().next());
        if (null != fileName) {
          pc.setFileNamePath(fileName);
        }
        persistPcRef.set(pc);
        // Signals the caller that the rewritten configuration must be saved. It is set only when a
        // value differs from the loaded one.
        persistCfgRef.set(true);
      }
    }
  }

  /**
   * Chooses how a persisted attribute is written. For the config named Security, cipherKey and
   * nonce are only base64-wrapped, because the encryptor itself is built from them. Other
   * attributes are encrypted when their schema type is security-sensitive, and left unchanged
   * otherwise.
   */
  protected AcceptType accept(Configuration cfg, String key, AttributeSchema schema) {
    // Special case for the Security config bean
    String beanName = cfg.getName();
    if (Utils.eq("Security", beanName)) {
      String name = cfg.getName();
      if (!Utils.eq(name, "Security")) {
        return AcceptType.ENCODE;
      } else {
        if (Utils.eq(key, "cipherKey")
            || Utils.eq(key, "nonce")) {
          return AcceptType.BASE64;
        }
      }
    }

    // Default case
    AttributeType<?> at = schema.getTypeForAttributeName(key);
    if ((null != at) && at.isSecuritySensitive()) {
      return AcceptType.ENCODE;
    }
    return AcceptType.SKIP;
  }

  /**
   * Copies the schema and also registers every alternative name derived from each key. A key is
   * then looked up under any of its variant spellings and gets the same attribute type.
   */
  protected Map<String, AttributeType<?>> normalize(AttributeSchema schema) {
    Map<String, AttributeType<?>> schemaMap = new HashMap<>();
    for (Map.Entry<String, AttributeType<?>> e : schema.getSchemaMap().entrySet()) {
      schemaMap.put(e.getKey(), e.getValue());
      Set<String> options = NamedHandler.extractPossibleNames(e.getKey());
      for (String key : options) {
        schemaMap.put(key, e.getValue());
      }
    }
    return schemaMap;
  }

  protected AttributeType<?> attributeTypeOf(Map<String, AttributeType<?>> schemaMap, String key) {
    return schemaMap.get(key);
  }

  /**
   * Returns true at the first sensitive attribute; a null attribute collection counts as none.
   */
  protected boolean hasSecuritySensitive(AttributeSchema schema) {
    Collection<AttributeType<?>> attrs = schema.getAttributes();
    if (null != attrs) {
      for (AttributeType<?> at : attrs) {
        if (at.isSecuritySensitive()) {
          return true;
        }
      }
    }
    return false;
  }

  protected boolean isSecuritySensitive(AttributeSchema schema, String key, AttributeType<?> atType) {
    return ((null != atType) && atType.isSecuritySensitive());
  }

  /**
   * Always stores the value. It reports a change unless there is an original map and it holds an
   * equal value under the same key; with no original map it always reports a change.
   */
  protected boolean put(Properties newProps,
                        String key,
                        Object val,
                        Map<String, Object> origRuntimeAttributes) {
    newProps.put(key, val);
    if ((null != origRuntimeAttributes) && Utils.eq(val, origRuntimeAttributes.get(key))) {
      return false;
    }
    return true;
  }

  /**
   * Encrypts only sensitive values that do not already carry the encryptor's prefix, so a value is
   * never encrypted twice. Values already prefixed, and non-sensitive values, are stored verbatim
   * and report no change.
   */
  protected boolean encode(Properties newProps,
                           AttributeSchema schema,
                           String key,
                           AttributeType<?> atType,
                           String val,
                           Map<String, Object> origRuntimeAttributes) {
    if (isSecuritySensitive(schema, key, atType)) {
      if (!getEncryptor().isEncodeWithPrefix(val)) {
        String newValue = getEncryptor().encodeWithPrefix(val);
        newProps.put(key, newValue);
        if ((null != origRuntimeAttributes) && Utils.eq(newValue, origRuntimeAttributes.get(key))) {
          return false;
        }
        return true;
      }
    }

    newProps.put(key, val);
    return false;
  }

  protected boolean base64Encode(Properties newProps,
                                 String key,
                                 String val,
                                 Map<String, Object> origRuntimeAttributes) {
    if (null != base64) {
      // The prefix check makes this idempotent: a value loaded as "{base64}..." is stored as is,
      // compares equal to the original, and reports no change. Without an injected codec the plain
      // value is stored.
      if (!val.startsWith(LAZY.BASE64)) {
        val = LAZY.BASE64 + base64.encodeToString(val);
      }
    }
    newProps.put(key, val);
    if ((null != origRuntimeAttributes) && Utils.eq(val, origRuntimeAttributes.get(key))) {
      return false;
    }
    return true;
  }

  protected boolean base64Decode(Properties props) {
    boolean changed = false;
    // Iterates over a copy because setProperty rewrites entries in props during the loop.
    Properties temp = new Properties();
    temp.putAll(props);
    for (Map.Entry<Object, Object> e : temp.entrySet()) {
      String val = e.getValue().toString();
      if (val.startsWith(LAZY.BASE64)) {
        assert (null != base64);
        val = base64.decodeToString(val.substring(LAZY.BASE64.length()));
        props.setProperty(e.getKey().toString(), val);
        changed = true;
      }
    }
    return changed;
  }

  protected boolean decode(Properties newProps,
                           AttributeSchema schema,
                           String key,
                           AttributeType<?> atType,
                           String val) {
    // Encrypted values are tried first, then base64-prefixed ones. Anything else, including null
    // or non-sensitive values, is copied through and reports no change.
    if ((null != val) && isSecuritySensitive(schema, key, atType)) {
      if (getEncryptor().isEncodeWithPrefix(val)) {
        try {
          String newValue = getEncryptor().decodeWithPrefix(val);
          newProps.put(key, newValue);
          return true;
        } catch (IOException e) {
          throw new PlatformRuntimeException(e);
        }
      }
      if (null != base64) {
        if (val.startsWith(LAZY.BASE64)) {
          String newValue = val.substring(LAZY.BASE64.length());
          newValue = base64.decodeToString(newValue);
          newProps.put(key, newValue);
          return true;
        }
      }
    }
    newProps.put(key, val);
    return false;
  }

  /**
   * Runs at most once. The flag is set at the end even after a failure, so a missing or broken
   * security file is not retried on later calls.
   */
  protected synchronized void init() {
    if (!initialized) {
      FileInfo file = fs.getConfigDirectory()
                        .getFile(LAZY.FILENAME);
      try {
        if (!file.exists()) {
          // With no security file, the injected system encryptor is the fallback. A Security-1
          // section in the configuration.ini overrides, if present and enabled, replaces it.
          if (null == sysEncryptor) {
            LAZY.LOG.unableToEncrypt_noSecurityConfig(file);
          } else {
            encryptor = sysEncryptor;
          }
          // It doesn't exist; try the configuration.ini, if possible
          if (null != iniOverrides) {
            // The property overrides may exist; must load them first
            Properties props = new Properties();
            props = iniOverrides.override("Security-1", props);

            if ((null != props) && !props.isEmpty()) {
              if (isEnabled(props)) {
                FileInfo ini = fs.getConfigDirectory()
                                 .getFile("configuration.ini");
                LAZY.LOG.planningToUseEncryptor(ini);
                encryptor = buildEncryptor(ini, props, null);
              } else {
                LAZY.LOG.unableToEncrypt_disabledSecurityConfig(file);
              }
            }
          }
        } else {
          Properties props = new Properties();
          InputStream fis = file.openStream();
          try {
            props.load(fis);
          } finally {
            fis.close();
          }
          if (null != iniOverrides) {
            Properties outProps = iniOverrides.override("Security-1", props);
            // Overrides that alter the file's properties make configuration.ini the source. Any
            // hash written back then goes through the overrides store, not the properties file.
            if ((null != outProps) && !outProps.equals(props)) {
              // Use configuration.ini as the source of the Security config
              FileInfo ini = fs.getConfigDirectory()
                               .getFile("configuration.ini");
              file = ini;
              props = outProps;
            }
          }
          if (isEnabled(props)) {
            LAZY.LOG.planningToUseEncryptor(file);
            encryptor = buildEncryptor(file, props, null);
          } else {
            LAZY.LOG.unableToEncrypt_disabledSecurityConfig(file);
          }
        }
      } catch (Exception e) {
        // Any failure, including a hash mismatch thrown by buildEncryptor, falls back to the
        // system encryptor when one is injected.
        LAZY.LOG.unableOpenSecurityConfig(file, e);
        if (null != sysEncryptor) {
          LAZY.LOG.planningToUseEncryptor(sysEncryptor);
          encryptor = sysEncryptor;
        }
      }

      initialized = true;
    }
  }

  /**
   * The isEnabled key is checked before enabled. Boolean.valueOf gives true only for a
   * case-insensitive "true", so "yes" disables. When neither key is present, encryption stays on.
   */
  protected boolean isEnabled(Properties props) {
    String val = props.getProperty("isEnabled");
    if (null == val) {
      val = props.getProperty("enabled");
    }
    if (null != val) {
      return Boolean.valueOf(val);
    }
    // The default is true
    return true;
  }

  /**
   * Loads the stream, closing it even if loading fails, then delegates to the properties overload.
   */
  protected Encryptor buildEncryptor(FileInfo file, InputStream is, final SimpleReferenceWriteable<String> hashRef) throws Exception {
    Properties props = new Properties();
    try {
      props.load(is);
    } finally {
      is.close();
    }

    return buildEncryptor(file, props, hashRef);
  }

  protected Encryptor buildEncryptor(FileInfo file, Properties props, final SimpleReferenceWriteable<String> hashRef) throws Exception {
    LogMessages LOG = LAZY.LOG;

    // Keep a copy of the original, still encoded, properties
    Properties oldProps = new Properties();
    // The still-encoded copy is kept because base64Decode rewrites props in place. It is merged
    // back before writing, so cipherKey and nonce are stored still encoded.
    oldProps.putAll(props);

    base64Decode(props);
    ProviderConfiguration<SecurityConfigBean> pc = cfgProviders
                                                                       .createProviderConfiguration("Security",
                                                                                                    "1",
                                                                                                    props,
                                                                                                    SecurityConfigBean.class);
    SecurityConfigBean cfg = pc.getConfigBean();
    DefaultEncryptor encryptor = (DefaultEncryptor) DefaultEncryptor.create(base64, cfg);
    assert (null != encryptor);

    String prevHash = props.getProperty("hash");
    Long nonce = cfg.getNonce();
    String algo = cfg.getAlgo();
    String hashAlgo = cfg.getHashAlgo();
    String hash = calcHash(cfg);

    // A stored hash that differs from the one computed from the current key, nonce and algorithms
    // means the credentials were altered. Initialization is aborted rather than using a wrong key.
    if ((null != prevHash) && !Utils.eq(hash, prevHash)) {
      LOG.mismatchingHashes(file);
      throw new PlatformRuntimeException(" encryptor could not be initialized - bad credentials or hash!");
    }

    if (null != hashRef) {
      hashRef.set(hash);
    }

    // First use, with no hash yet: the resolved algorithm settings, nonce and computed hash are
    // written out. Later loads can then detect tampering.
    if (null == prevHash) {
      // For completeness, since cfg may not have included all of the
      // security properties...
      props.putAll(oldProps);
      props.put("algo", algo);
      props.put("hashAlgo", hashAlgo);
      if (null != nonce) {
        props.put("nonce", nonce.toString());
      }
      props.put("hash", hash);

      String comment = PlatformResources.get(LogMessages.class).getConfigComment();
      assert (null != comment);
      LOG.log(file + " : " + comment);
      File target = file.getPhysicalFile(PhysicalFileType.SYSTEM_OVERRIDE);
      // The parent directory of the override file is created before either storage branch runs.
      target.getParentFile().mkdirs();
      String fileName = file.getName();
      if (fileName.equals("configuration.ini")) {
        Configuration configuration = pc.getConfiguration();
        String baseName = configuration.getName();
        String instanceId = configuration.getInstanceId();
        // Stored under the name and instance id, e.g. Security and 1 give the key "Security-1",
        // the same key init reads from.
        iniOverrides.store(baseName + "-" + instanceId, props);
      } else {
        // We will make our best effort to store the set of properties with the Security settings
        FileOutputStream fos = new FileOutputStream(target);
        try {
          props.store(fos, comment);
        } finally {
          fos.close();
        }
      }
    }

    return encryptor;
  }

  /**
   * Digests the UTF-8 bytes of cipherKey, the nonce's decimal text when present, algo, then
   * hashAlgo, in that order. It uses the hashAlgo algorithm and returns base64 text. Reordering
   * these updates would change every hash and make stored hashes mismatch.
   */
  protected String calcHash(SecurityConfigBean cfg) throws Exception {
    String cipherKey = cfg.getCipherKey();
    Long nonce = cfg.getNonce();
    String algo = cfg.getAlgo();
    String hashAlgo = cfg.getHashAlgo();

    MessageDigest md = MessageDigest.getInstance(hashAlgo);
    md.update(cipherKey.getBytes("UTF-8"));
    if (null != nonce) {
      md.update(nonce.toString().getBytes("UTF-8"));
    }
    md.update(algo.getBytes("UTF-8"));
    md.update(hashAlgo.getBytes("UTF-8"));
    byte[] digest = md.digest();
    return base64.encodeToString(digest);
  }

  /**
   * Outcome of accept for one persisted attribute: encrypt it, base64-wrap it, or copy it
   * unchanged.
   */
  private enum AcceptType {
    ENCODE,
    BASE64,
    SKIP;
  }
}
