package com.priraro.security.api.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.base64.Base64;
import com.priraro.base64.JvmBase64;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.config.api.Configuration;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.inject.DefaultValue;
import com.priraro.io.FileInfo;
import com.priraro.io.FileSystem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * DefaultEncryptor with the SecurityConfigBean defaults, and ConfigEncryptorInterceptor storing a
 * sensitive value encrypted and handing it back in clear.
 */
public class ConfigEncryptionTest {

  private static final String CLEAR = "s3cret password";

  private final Base64 base64 = new JvmBase64();

  @Test
  public void roundTripWithDefaults() throws Exception {
    DefaultEncryptor enc = new DefaultEncryptor(base64, config("0123456789abcdef0123456789abcdef"));
    String stored = enc.encodeWithPrefix(CLEAR);
    assertTrue(stored.startsWith("{Security}"));
    assertFalse(stored.contains("s3cret"));
    // a fresh iv per message
    assertNotEquals(stored, enc.encodeWithPrefix(CLEAR));
    assertEquals(CLEAR, enc.decodeWithPrefix(stored));
    assertEquals(CLEAR, enc.decodeConditionallyIfPrefix(null, CLEAR));
  }

  @Test
  public void wrongKeyFails() throws Exception {
    String stored = new DefaultEncryptor(base64, config("0123456789abcdef0123456789abcdef")).encodeWithPrefix(CLEAR);
    DefaultEncryptor other = new DefaultEncryptor(base64, config("fedcba9876543210fedcba9876543210"));
    try {
      // the padding check almost always refuses; otherwise the result is garbage
      assertNotEquals(CLEAR, other.decodeWithPrefix(stored));
    } catch (IOException expected) {
    }
  }

  @Test
  public void interceptorStoresEncryptedAndReadsClear() throws Exception {
    Encryptor enc = new DefaultEncryptor(base64, config("0123456789abcdef0123456789abcdef"));
    ConfigEncryptorInterceptor cei = new ConfigEncryptorInterceptor();
    // no Security-1.cproperties: the injected encryptor is used
    final FileInfo missing = proxy(FileInfo.class, (p, m, a) -> "getFile".equals(m.getName()) ? p : false);
    inject(cei, "fs", proxy(FileSystem.class, (p, m, a) -> missing));
    inject(cei, "sysEncryptor", enc);
    inject(cei, "base64", base64);
    inject(cei, "cfgProviders", proxy(ConfiguredProviders.class,
        (p, m, a) -> new Pc((String) a[0], (Properties) a[2])));

    Properties props = new Properties();
    props.setProperty("user", "alice");
    props.setProperty("password", CLEAR);
    SimpleReferenceWriteable<ProviderConfiguration<?>> runtime = new SimpleReferenceWriteable<ProviderConfiguration<?>>(new Pc("Conn", props));
    SimpleReferenceWriteable<ProviderConfiguration<?>> persist = new SimpleReferenceWriteable<ProviderConfiguration<?>>(new Pc("Conn", props));
    SimpleReferenceWriteable<Boolean> write = new SimpleReferenceWriteable<Boolean>(false);
    cei.intercept(runtime, persist, write, null);

    assertTrue(write.get());
    String stored = persist.get().getConfiguration().getValueAsString("password");
    assertTrue(enc.isEncodeWithPrefix(stored));
    assertFalse(stored.contains("s3cret"));
    assertEquals("alice", persist.get().getConfiguration().getValueAsString("user"));

    // loading the stored values gives the password back in clear
    runtime.set(persist.get());
    cei.intercept(runtime, new SimpleReferenceWriteable<ProviderConfiguration<?>>(), write, null);
    assertEquals(CLEAR, runtime.get().getConfiguration().getValueAsString("password"));
  }

  /** The bean's defaults with the given key, as the config system would build it. */
  private static SecurityConfigBean config(final String cipherKey) {
    return proxy(SecurityConfigBean.class, (p, m, a) -> {
      if ("getCipherKey".equals(m.getName())) {
        return cipherKey;
      }
      DefaultValue dv = m.getAnnotation(DefaultValue.class);
      if (null == dv) {
        return null;
      }
      Class<?> type = m.getReturnType();
      return int.class == type ? Integer.valueOf(dv.value())
          : boolean.class == type ? Boolean.valueOf(dv.value()) : dv.value();
    });
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }

  private static void inject(Object target, String name, Object value) throws Exception {
    Field f = ConfigEncryptorInterceptor.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  /** A configuration whose "password" attribute is security-sensitive. */
  private static class Pc implements ProviderConfiguration<Object>, Configuration {
    private final String name;
    private final Properties props;
    private String path;

    Pc(String name, Properties props) {
      this.name = name;
      this.props = props;
    }

    @Override public Object getConfigBean() { return null; }
    @Override public Configuration getConfiguration() { return this; }
    @Override public Collection<Class<?>> getConfigTypes() { return Collections.<Class<?>>singletonList(Object.class); }
    @Override public String getFileNamePath() { return path; }
    @Override public void setFileNamePath(String path) { this.path = path; }
    @Override public boolean isDefaultConfig() { return false; }
    @Override public String getName() { return name; }
    @Override public String getInstanceId() { return "1"; }
    @Override public String getValueAsString(String key) { return props.getProperty(key); }

    @Override
    public Map<String, Object> getAttributes() {
      Map<String, Object> attrs = new HashMap<String, Object>();
      for (String key : props.stringPropertyNames()) {
        attrs.put(key, props.getProperty(key));
      }
      return attrs;
    }

    @Override
    public AttributeSchema getAttributeSchema() {
      final Map<String, AttributeType<?>> types = new HashMap<String, AttributeType<?>>();
      for (final String key : new String[] { "user", "password" }) {
        types.put(key, proxy(AttributeType.class, (p, m, a) -> "isSecuritySensitive".equals(m.getName())
            ? "password".equals(key) : key));
      }
      return proxy(AttributeSchema.class, (p, m, a) -> {
        switch (m.getName()) {
          case "getSchemaMap": return types;
          case "getAttributes": return types.values();
          case "getTypeForAttributeName": return types.get(a[0]);
          default: return "Conn";
        }
      });
    }
  }
}
