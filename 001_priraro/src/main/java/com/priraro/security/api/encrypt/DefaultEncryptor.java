package com.priraro.security.api.encrypt;

import com.priraro.base64.Base64;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.Reference;
import com.priraro.config.api.ConfiguredBy;
import com.priraro.config.common.ProviderHelper;
import com.priraro.core.NanoServices;
import com.priraro.core.api.PostConstruct;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.pooling.Pooled;
import com.priraro.security.api.encrypt.common.AbstractEncryptor;
import com.priraro.spi.PlatformProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Inject;

/**
 * Default implementation of the {@link Encryptor} interface.  This
 * uses the standard java cryptographic libraries to do the work.
 * The encryptor algorithm, hash, mode and padding can be specified; along with the encryption 
 * key string, the encryption name (matches the {@link Encryptor} instance name), and the nonce. 
 * The encrypted data returned is base64 encoded unless the "*ToByteArray" methods are used.  In
 * which case, the raw byte array is returned.
 *
 */
@ConfiguredBy(SecurityConfigBean.class)
public class DefaultEncryptor extends AbstractEncryptor 
  implements PostConstruct, PlatformProvider {

  private final SecretKeySpec keySpec;
  private final Pooled<Cipher, byte[]> encoderPool;
  private final Pooled<Cipher, byte[]> decoderPool;
  private final SecurityConfigBean cfg;
  private Base64 base64;
  
  @Inject
  private List<Reference<Encryptor>> allEncryptors;

  private final int digestSize;
  private final int headerSize;
  private static final int LEN_STR_SIZE = 10;

  private static final StringBuffer FORMAT_STR = new StringBuffer();

  // zero padded length format of LEN_STR_SIZE digits, i.e. %010d
  static {
    FORMAT_STR.append("%0").append(LEN_STR_SIZE).append("d");
  }
  
  /**
   * Injection requirement.  This will use the base 64 encoder
   * provided in the NanoServices global instance.
   * 
   * @param cfg the configuration of variables to use.
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   * @throws InvalidKeySpecException
   * @throws UnsupportedEncodingException
   */
  @Inject
  public DefaultEncryptor(SecurityConfigBean cfg)
    throws NoSuchAlgorithmException, NoSuchPaddingException,
    InvalidKeyException, InvalidKeySpecException, UnsupportedEncodingException  {
    this(null, cfg);
  }
  
 /**
  * Creates the encryptor with the given base 64 encoder; if none is
  * given, the one provided in the NanoServices global instance is used.
  * 
  * @param base64 the encoder to use to decode base 64 encoded 
  * keys.
  * @param cfg the configuration of variables to use.
  * @throws NoSuchAlgorithmException
  * @throws NoSuchPaddingException
  * @throws InvalidKeyException
  * @throws InvalidKeySpecException
  * @throws UnsupportedEncodingException
  */
  @Inject
  public DefaultEncryptor(Base64 base64, SecurityConfigBean cfg) 
    throws NoSuchAlgorithmException, NoSuchPaddingException, 
          InvalidKeyException, InvalidKeySpecException, UnsupportedEncodingException  {
    this.cfg = cfg;
    if( null == base64 && this.base64 == null) {
      this.base64 = NanoServices.getGlobalInstance().lookupFirst(Base64.class);
    }
    else {
      this.base64 = base64;
    }

    String cipherKeyStr = cfg.getCipherKey();
    if (null == cipherKeyStr) {
      throw new InvalidKeyException();
    }
    transform.append(cfg.getAlgo()).append("/").append(cfg.getMode()).append("/").append(cfg.getPadding());
    MessageDigest digestProvider = MessageDigest.getInstance(cfg.getHashAlgo());
    digestSize = digestProvider.getDigestLength();
    // iv vector is 16 bytes
    headerSize = 16 + digestSize + LEN_STR_SIZE;
    
    //the key may be base64 encoded; its bytes are taken as decoded, not through a String
    byte[] bKey = cipherKeyStr.startsWith("{base64}")
        ? base64.decode(cipherKeyStr.substring("{base64}".length())) : cipherKeyStr.getBytes();
    byte[] cipherKey = Arrays.copyOf(bKey, cfg.getKeySize());
    
    keySpec = new SecretKeySpec(cipherKey, cfg.getAlgo());
    
    encoderPool = new Pooled<Cipher, byte[]>(cfg.getPoolSize()) {
      @Override
      public Cipher fetch() throws Exception {
        Cipher encoder = Cipher.getInstance(getCipherTranformation());
        initEncryptParams(encoder, buildIvParameter());
        return encoder;
      }
    };

    decoderPool = new Pooled<Cipher, byte[]>(cfg.getPoolSize()) {
      @Override
      public Cipher fetch() throws Exception {
        return Cipher.getInstance(getCipherTranformation());
      }
    };
  }
  
  protected String base64decode(String val) {
    if(val.startsWith("{base64}")) {
      assert null != base64;
      val = base64.decodeToString(val.substring("{base64}".length()));
    }
    return val;
  }
  
  /**
   * Factory method for use by SPI.
   * 
   * @param base64 the base 64 encoder to use
   * @param cfg    the configuration to use
   * @return an instance of the encryptor.
   */
  public static Encryptor create(Base64 base64, SecurityConfigBean cfg) {
    try {
      return new DefaultEncryptor(base64, cfg);
    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }
 
  
  //  ==============
  //  Inner Classes
  //  ==============

  /**
   * A class to encompass the encryption header, which is:
   * 1) digest of the cipher buffer (digest size bytes)
   * 2) iv of 16 bytes
   * 3) len of actual ciper buffer
   *
   */
  private class EncHeader {
    private byte[] mIv;
    private byte[] mDigest;
    private int mCipherLen = 0;
    
    EncHeader() {
      mDigest = new byte[digestSize];
      mIv = new byte[16];
    }
    
    EncHeader(byte[] iv, byte[] cipherBuf ) {
      mIv = iv;
      mCipherLen = cipherBuf.length;
      MessageDigest digestProvider = null;
      try {
        digestProvider = MessageDigest.getInstance(cfg.getHashAlgo());
      } catch (NoSuchAlgorithmException e) {
        throw new PlatformRuntimeException(e);
      } 
      mDigest = digestProvider.digest(cipherBuf);
      digestProvider.reset();
    }

    EncHeader(byte[] iv ) {
      mIv = iv;
      mCipherLen = -1;
      mDigest = new byte[digestSize];
    }

    private void write(OutputStream os) throws IOException {
      String lenStr = String.format(Locale.US, FORMAT_STR.toString(), mCipherLen);
      byte[] lenBuf = lenStr.getBytes("UTF-8");
      os.write(mDigest);
      os.write(mIv);
      os.write(lenBuf);
    }
  }

  
  //  ==================
  //  Public Interface
  //  ==================

  /**
   * Return the name of the encryption key based on this particular
   * instance.
   *
   * @return The name used to identify/lookup this encryption key.
   *
   * @see com.priraro.security.api.encrypt.Encryptor#getName()
   */
  @Override
  public String getName() {
    return cfg.getName();
  }

  @Override
  public long getNonce() {
    return cfg.getNonce();
  }
  
  
  @Override
  public void postConstruct() {
    // ensure that all encryptors have a name
    ProviderHelper helper = ProviderHelper.getInstance();
    for(Reference<Encryptor> encRef : allEncryptors) {
      Encryptor encryptor = encRef.get();
      if(null != encryptor && null == helper.bestNameOf(encryptor)) {
        throw new IllegalStateException("name is required on all encryptors: " + encryptor);
      }
    }
  }

  @Override
  public String encode(byte[] txt) {
    if (null == txt) {
      return null;
    }
    assert null != base64;
    try {
      byte[] bResult = encoderPool.call(encoder, txt);
      return base64.encodeToString(bResult);
    } catch (ExecutionException e) {
      throw new PlatformRuntimeException(e);
    }
  }
  
  /**
   * Encrypt the specified text and return the encrypted data
   * without base64 encoding it.
   * This can be used to encrypt binary data; such as byte arrays 
   * returned from various cryptographic routines.
   * 
   * @param txt the clear text to encrypt.
   * @return A byte array of the encrypted data.
   */
  public byte[] encodeToByteArray(byte[] txt) {
    if (null == txt) {
      return null;
    }
    try {
      return encoderPool.call(encoder, txt);
    } catch (ExecutionException e) {
      throw new PlatformRuntimeException(e);
    }
  }

  
  private final StringBuffer transform = new StringBuffer();

  /**
   * Used for encryption
   */
  private final Pooled.CallableWith<Cipher, byte[], byte[]> encoder = new Pooled.CallableWith<Cipher, byte[], byte[]>() {

    @Override
    public byte[] with(Cipher cipher, byte[] input) throws Exception {
      // fresh iv for every message
      initEncryptParams(cipher, buildIvParameter());
      byte[] cipherTxt = cipher.doFinal(input);
      EncHeader header = new EncHeader(cipher.getIV(), cipherTxt);
      ByteArrayOutputStream bos = new ByteArrayOutputStream(headerSize + cipherTxt.length);
      try {
        header.write(bos);
        bos.write(cipherTxt);
        return bos.toByteArray();
      }
      finally {
        bos.close();
      }
    }
  };

  /**
   * Used for decryption
   */
  private final Pooled.CallableWith<Cipher, byte[], byte[]> decoder = new Pooled.CallableWith<Cipher, byte[], byte[]>() {

    @Override
    public byte[] with(Cipher cipher, byte[] input) throws Exception {
      ByteArrayInputStream bis = new ByteArrayInputStream(input);
      try {
        byte[] headerBuf = new byte[headerSize];
        byte[] cipherText = null;
        if( headerSize != bis.read(headerBuf, 0, headerSize)) {
          throw new IOException("data corrupted; invalid header");
        }
        EncHeader header = parseHeader(headerBuf);
        cipherText = new byte[header.mCipherLen];
        if( header.mCipherLen != bis.read(cipherText) ) {
          throw new IOException("data corrupted; size mismatch");
        }
        MessageDigest digestProvider = MessageDigest.getInstance(cfg.getHashAlgo());
        byte[] calcDigest = digestProvider.digest(cipherText);
        digestProvider.reset();
        if( !Arrays.equals(calcDigest, header.mDigest) ) {
          throw new IOException("data corrupted; invalid data");
        }
        
        initDecryptParams(cipher, header.mIv);
        return cipher.doFinal(cipherText);
      }
      finally {
        bis.close();
      }
    }
  };

  /**
   * Decrypt the specified cipherTxt and return the decrypted
   * data in clear text.  This routine expects that the passed
   * in is base64 encoded.
   * 
   * @param cipherTxt the encrypted data to decrypt.
   * @return A string representation of the decrypted data.
   */
  @Override
  public String decode(CharSequence cipherTxt) {
    if (null == cipherTxt) {
      return null;
    }
    
    byte[] cipherBytes = base64.decode(cipherTxt.toString());
    
    try {
      byte[] res = decoderPool.call(decoder, cipherBytes);
      return new String(res);
    } catch (ExecutionException e) {
      throw new PlatformRuntimeException(e);
    }
  }

  /**
   * Decrypt the specified cipherTxt and return the decrypted
   * data in clear text.  This routine assumes the data is
   * in raw form without base64 encoding.
   * Note: The primary benefit of using this routine over 
   * the string based version is performance; which can be
   * seen when decrypting an existing byte array in memory
   * rather than converting it to a string and unicode
   * encoding first.
   * 
   * @param cipherTxt the native encryption format
   * @return the decoded/decrypted data
   */
  public byte[] decodeToByteArray(byte[] cipherTxt) {
    if (null == cipherTxt) {
      return null;
    }
    
    try {
      return decoderPool.call(decoder, cipherTxt);
    } catch (ExecutionException e) {
      throw new PlatformRuntimeException(e);
    }
  }
  
  protected void logAttributeNotEncrypted(String attrDesc) {
    if(null != attrDesc) {
      PlatformLogMessages.get(LogMessages.class).attributeNotEncrypted(attrDesc);
    }
  }
  
  @Override
  public synchronized InputStream decodeStream(InputStream is) throws IOException {
    try {
      byte[] headerBuf = new byte[headerSize];
      int off = 0;
      while (off < headerSize) {
        int n = is.read(headerBuf, off, headerSize - off);
        if (n < 0) {
          throw new IOException("data corrupted; invalid header");
        }
        off += n;
      }
      EncHeader header = parseHeader(headerBuf);
      Cipher decoder = Cipher.getInstance(getCipherTranformation());
      initDecryptParams(decoder, header.mIv);
      return new CipherInputStream(is, decoder);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public synchronized InputStream decodeWithPrefixStream(InputStream is) throws IOException {
    String prefix = getPrefix();
    byte[] buf = new byte[prefix.length()];
    try {
      new DataInputStream(is).readFully(buf);
      String bufStr = new String(buf);
      if(!bufStr.equals(prefix)) {
        throw new IllegalArgumentException("unexpected prefix: " + bufStr);
      }
      return decodeStream(is);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @Override
  public synchronized OutputStream encodeStream(OutputStream os) throws IOException {
    try {
      Cipher encoder = Cipher.getInstance(getCipherTranformation()); 
      IvParameterSpec iv = buildIvParameter();
      initEncryptParams(encoder, iv);
      EncHeader header = new EncHeader(iv.getIV());
      header.write(os);
      return new CipherOutputStream(os, encoder);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
  
  @Override
  public synchronized OutputStream encodeWithPrefixStream(OutputStream os) throws IOException {
    os.write(getPrefix().getBytes("UTF-8"));
    return encodeStream(os);
  }

  //  ===================
  //  Private Operations
  //  ===================  

  private String getCipherTranformation() {
    return transform.toString();
  }

  private EncHeader parseHeader(byte[] headerBuf) {
    if( headerBuf.length != headerSize ) {
      throw new PlatformRuntimeException(new SecurityException("encrypted data header is corrupt"));
    }
    
    try {
      EncHeader result = new EncHeader();
      ByteArrayInputStream bis = new ByteArrayInputStream(headerBuf);
      if (digestSize != bis.read(result.mDigest)) {
        throw new PlatformRuntimeException(new SecurityException("encrypted data header is corrupt"));
      }
      if (16 != bis.read(result.mIv)) {
        throw new PlatformRuntimeException(new SecurityException("encrypted data header is corrupt"));
      }
      byte[] lenBuf = new byte[LEN_STR_SIZE];
      if (LEN_STR_SIZE != bis.read(lenBuf)) {
        throw new PlatformRuntimeException(new SecurityException("encrypted data header is corrupt"));
      }
      String lenStr = new String(lenBuf, "UTF-8");
      result.mCipherLen = Integer.parseInt(lenStr);
      return result;
    } catch (Exception e) {
      throw new PlatformRuntimeException(e);
    }
  }
  
  private IvParameterSpec buildIvParameter( ) {
    byte[] iv = new byte[16];
    SecureRandom random;
    try {
      random = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {
      // Fall back to the default one
      random = new SecureRandom();
    }
    random.nextBytes(iv);
    return new IvParameterSpec(iv);
  }
  
  private void initEncryptParams(Cipher cipher, IvParameterSpec ivParam) {
    try {
      cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParam);
    } catch (Exception e) {
        throw new PlatformRuntimeException(e);
    }
  }
  
  private void initDecryptParams(Cipher cipher, byte[] iv) {
    IvParameterSpec ivParam = new IvParameterSpec(iv); 
    try {
      cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
    } catch (Exception e) {
        throw new PlatformRuntimeException(e);
    }
  }

}
