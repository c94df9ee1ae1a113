package com.priraro.security.api.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priraro.async.file.FileCache;
import com.priraro.base64.Base64;
import com.priraro.base64.JvmBase64;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReferenceWriteable;
import com.priraro.config.common.Environment;
import com.priraro.config.common.ProviderHelper;
import com.priraro.config.spi.ConfiguredProviders;
import com.priraro.config.spi.ProviderConfiguration;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.connection.HttpClientConfigBean;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.inject.DefaultValue;
import com.priraro.model.impl.attributes.StringData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DefaultEncryptor with the SecurityConfigBean defaults, and ConfigEncryptorInterceptor storing a
 * sensitive value encrypted and handing it back in clear, and refusing a changed key under the hash.
 */
public class ConfigEncryptionTest {

  private static final String CLEAR = "s3cret password";

  private final Base64 base64 = new JvmBase64();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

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
    // the configuration directory holds the Security config the interceptor builds its encryptor from
    final File dir = tmp.getRoot();
    Files.write(new File(dir, "Security-1.cproperties").toPath(),
        "cipherKey=0123456789abcdef0123456789abcdef\n".getBytes(StandardCharsets.ISO_8859_1));
    Encryptor enc = new DefaultEncryptor(base64, config("0123456789abcdef0123456789abcdef"));
    ManagedServices platform = ManagedServices.start(() -> Environment.getInstance().setSystemProvider(
        SystemConfiguration.class, proxy(SystemConfiguration.class, (p, m, a) -> dir)), null);
    try {
      // the kernel injects the file system, base64 and configured providers
      NanoServices services = NanoServices.getGlobalInstance();
      ConfigEncryptorInterceptor cei = services.createAndInitialize(ConfigEncryptorInterceptor.class);
      ConfiguredProviders cps = services.lookupFirst(ConfiguredProviders.class);

      Properties props = new Properties();
      props.setProperty("username", "alice");
      props.setProperty("credential", CLEAR);
      SimpleReferenceWriteable<ProviderConfiguration<?>> runtime = new SimpleReferenceWriteable<ProviderConfiguration<?>>(
          cps.createProviderConfiguration("Conn", "1", props, HttpClientConfigBean.class));
      SimpleReferenceWriteable<ProviderConfiguration<?>> persist = new SimpleReferenceWriteable<ProviderConfiguration<?>>(
          cps.createProviderConfiguration("Conn", "1", props, HttpClientConfigBean.class));
      SimpleReferenceWriteable<Boolean> write = new SimpleReferenceWriteable<Boolean>(false);
      cei.intercept(runtime, persist, write, null);

      assertTrue(write.get());
      String stored = persist.get().getConfiguration().getValueAsString("credential");
      assertTrue(enc.isEncodeWithPrefix(stored));
      assertFalse(stored.contains("s3cret"));
      assertEquals("alice", persist.get().getConfiguration().getValueAsString("username"));

      // loading the stored values gives the credential back in clear
      runtime.set(persist.get());
      cei.intercept(runtime, new SimpleReferenceWriteable<ProviderConfiguration<?>>(), write, null);
      assertEquals(CLEAR, runtime.get().getConfiguration().getValueAsString("credential"));

      // the hash written beside the key guards it: another key under that hash is refused
      Properties sec = new Properties();
      try (InputStream is = Files.newInputStream(new File(dir, "Security-1.cproperties").toPath())) {
        sec.load(is);
      }
      sec.setProperty("cipherKey", "fedcba9876543210fedcba9876543210");
      try {
        cei.buildEncryptor(null, sec, null);
        fail("a changed key passed the hash check");
      } catch (PlatformRuntimeException expected) {
      }
    } finally {
      platform.stop(null);
      Environment.getInstance().setSystemProvider(SystemConfiguration.class, null);
    }
  }

  @Test
  public void kernelMakesTheEncryptorOfASecurityConfiguration() throws Exception {
    ManagedServices platform = ManagedServices.start(null, null);
    try {
      NanoServices services = NanoServices.getGlobalInstance();
      ConfiguredProviders cps = services.lookupFirst(ConfiguredProviders.class);
      Properties props = new Properties();
      props.setProperty("cipherKey", "0123456789abcdef0123456789abcdef");
      cps.addConfiguration(cps.createProviderConfiguration("Security", "1", props, SecurityConfigBean.class), true);

      Encryptor enc = services.lookupFirst(Encryptor.class);
      assertTrue(enc instanceof DefaultEncryptor);
      assertSame(enc, services.lookupFirst(Encryptor.class));
      assertSame(enc, services.lookup(Encryptor.class, "Security"));
      assertEquals("Security", ProviderHelper.getInstance().bestNameOf(enc));
      assertEquals(CLEAR, enc.decodeWithPrefix(enc.encodeWithPrefix(CLEAR)));

      // a file cache made after it stores a security-sensitive entry encrypted with it
      FileCache cache = services.lookupFirst(FileCache.class);
      String tag = "secure" + System.nanoTime();
      cache.put("k", cache.createPayload(new StringData(CLEAR)), cache.createOptions().categoryType(tag).securitySensitive(true));
      try (InputStream is = cache.openStream(tag, "k")) {
        assertEquals(CLEAR, IOUtils.toString(is, "UTF-8"));
      }
      cache.clear(tag);
    } finally {
      platform.stop(null);
    }
  }

  @Test
  public void binaryKeysGivenInBase64StayApart() throws Exception {
    byte[] keyA = new byte[32];
    byte[] keyB = new byte[32];
    Arrays.fill(keyA, (byte) 0x80);
    Arrays.fill(keyB, (byte) 0x81);
    String stored = new DefaultEncryptor(base64, config("{base64}" + base64.encodeToString(keyA))).encodeWithPrefix(CLEAR);
    try {
      assertNotEquals(CLEAR, new DefaultEncryptor(base64, config("{base64}" + base64.encodeToString(keyB))).decodeWithPrefix(stored));
    } catch (IOException | PlatformRuntimeException expected) {
      // the padding check almost always refuses
    }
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
}
