package com.priraro.mobileserver.ibinder.restlike;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;

/**
 * DataParcel provides a holder for meta data and data that can either be
 * a String or File.
 * <p>
 * Data in its string form is considered to be JSON (thus {@link #getMimeType} will always return
 * {@link IBinderConstants#CONTENT_TYPE_JSON} if the data of this object is a String.
 * <p>
 * Always assume the data is ephemeral. If data is read in from a {@link File}, and it needs
 * to persist, it should be read in using the {@link #getInputStream()} before it is sent out
 * as a parcel.
 *
 */
public class DataParcel implements Parcelable {
  private static final String TAG = "microserver.DataParcel";

  /**
   * Written right after the metadata bundle; readFromParcel rejects any other value, so a layout
   * change needs a new version.
   */
  private static final byte VERSION_1     = 1;
  /**
   * The type byte decides what follows: NONE carries nothing more; STRING and FILE carry mime type
   * and size, then the string or a descriptor.
   */
  private static final byte TYPE_NONE     = 0;
  private static final byte TYPE_STRING   = 1;
  private static final byte TYPE_FILE     = 2;

  /** "status"        The status code. */
  public static final String META_STATUS       = "status";
  /** "status-msg"    Any status message. */
  public static final String META_STATUS_MSG   = "status-msg";
  /** "content-type"  The original content type. */
  public static final String META_CONTENT_TYPE = "content-type";
  /** "magnet-uri"    The URI string being requested, if any. */
  public static final String META_MAGNETURI    = "magnet-uri";

  private Bundle mMetaData;

  private String mString;
  private File   mFile;
  /**
   * For strings this is the char count, not the byte count.
   */
  private int    mSize;
  private ParcelFileDescriptor mFd;
  private String mMimeType;
  private boolean mDeleteOnSent;

  public static final Parcelable.Creator<DataParcel> CREATOR = new Parcelable.Creator<DataParcel>() {
    public DataParcel createFromParcel(Parcel p) {
        return new DataParcel(p);
    }

    public DataParcel[] newArray(int size) {
      return new DataParcel[size];
    }
  };

  public DataParcel() {
    mMetaData = new Bundle();
  }

  public DataParcel(String str) {
    this();
    setString(str);
  }

  public DataParcel(File f, String mimeType, boolean deleteOnSent) throws IOException {
    this();
    setFile(f, mimeType, deleteOnSent);
  }

  public DataParcel(File f, boolean deleteOnSent) throws IOException {
    this();
    setFile(f, deleteOnSent);
  }

  /**
   * Fields not read stay at defaults: mFile is null and mDeleteOnSent false, so a received
   * instance never deletes a file.
   */
  private DataParcel(Parcel p) {
    readFromParcel(p);
  }

  public int describeContents() {
    return 0;
  }

  public void readFromParcel(Parcel p) {
    // Closes any descriptor held before overwriting it, so reusing an instance does not leak one.
    if (mFd != null) {
      try {
        mFd.close();
      } catch (IOException e) {
      }
      mFd = null;
    }
    // Reads must mirror writeToParcel exactly: bundle, version, type, mime type, size, payload.
    mMetaData = p.readBundle();

    final byte version = p.readByte();
    if (version != VERSION_1) {
      throw new RuntimeException("Protocol mismatch: " + version + ", expecting " + VERSION_1);
    }

    final byte type = p.readByte();

    if (type == TYPE_NONE) {
      mString = null;
      mFd = null;
      mSize = 0;
      mMimeType = null;
    } else {
      mMimeType = p.readString();
      mSize = p.readInt();
      if (type == TYPE_STRING) {
        mString = p.readString();
      } else {
        mFd = p.readFileDescriptor();
      }
    }
  }

  public void writeToParcel(Parcel p, int flags) {
    // A string takes precedence over an open descriptor.
    if (mString != null) {
      p.writeBundle(mMetaData);
      p.writeByte(VERSION_1);
      p.writeByte(TYPE_STRING);
      p.writeString(mMimeType);
      p.writeInt(mString.length());
      p.writeString(mString);
    } else if (mFd != null) {
      p.writeBundle(mMetaData);
      p.writeByte(VERSION_1);
      p.writeByte(TYPE_FILE);
      p.writeString(mMimeType);
      p.writeInt(mSize);
      // With a mime type set the data is complete and the local descriptor is closed after
      // writing; with none it stays open so the caller can still fill it.
      mFd.writeToParcel(p, mMimeType != null ? PARCELABLE_WRITE_RETURN_VALUE : 0);
      // Deletion happens after the descriptor is written; the open descriptor still reaches the
      // data.
      if (mDeleteOnSent && mFile != null) {
        mFile.delete();
      }
    } else {
      p.writeBundle(mMetaData);
      p.writeByte(VERSION_1);
      p.writeByte(TYPE_NONE);
    }
  }

  public boolean usingFile() {
    return mFd != null;
  }

  /**
   * Returns a stream to where data to be sent via the parcel can be written.
   * This method only returns a stream if a file descriptor is open. Otherwise, this method
   * returns null. Note that the returned stream will close the underlying file descriptor when
   * the stream is closed.
   * @param mimeType The mime type of the data being written; set immediately.
   * @return  Null if no file descriptor is open or the open stream if it is.
   */
  @SuppressWarnings("UnnecessaryLocalVariable")
  public OutputStream prepareOutput(final String mimeType) throws IOException {
    // Setting the mime type here makes isWritableData false from now on. Closing the returned
    // stream closes mFd.
    if (null != mFd) {
      mMimeType = mimeType;
      final ParcelFileDescriptor.AutoCloseOutputStream aos =
        new ParcelFileDescriptor.AutoCloseOutputStream(mFd);
      return aos;
    } else {
      return null;
    }
  }

  public InputStream getInputStream() throws IOException {
    if (mFd != null) {
      // Rewinds to the start so data written earlier through the same descriptor is read back from
      // byte 0.
      FileInputStream f = new ParcelFileDescriptor.AutoCloseInputStream(mFd);
      f.getChannel().position(0);
      return f;
    } else if (null != mString) {
      @SuppressWarnings ("deprecation")
      InputStream s = new StringBufferInputStream(mString);
      return s;
    } else {
      return null;
    }
  }

  /**
   * Close this instance when no longer needed.
   */
  public void close() {
    if (mFd != null) {
      try {
        mFd.close();
      } catch (IOException e) {
      }
      mFd = null;
    }
  }

  /**
   * Return this instances data as a string.
   */
  public String getString() {
    return mString;
  }

  public void setString(String str) {
    mString = str;
    mMimeType = IBinderConstants.CONTENT_TYPE_JSON;
    mSize = str == null ? 0 : str.length();
    mFile = null;
  }

  public File getFile() {
    return mFile;
  }

  /**
   * Creates the file if missing and opens it read/write with no mime type, so isWritableData is
   * true until data is supplied.
   */
  private void setFile(File file, boolean deleteOnSent) throws IOException {
    if (!file.exists()) {
      file.createNewFile();
    }
    mFile = file;
    mMimeType = null;
    mDeleteOnSent = deleteOnSent;
    mSize = 0;
    mFd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_WRITE);
  }

  /**
   * Set this instance with a file opened read-only.
   * @param file The file to send along.
   * @param mimeType The mime type of the data.
   * @param deleteOnSent If true, the file will be deleted
   * once this instance has been written to a parcel.
   * @throws IOException If a file descriptor is already open or the file can't be opened.
   */
  public void setFile(File file, String mimeType, boolean deleteOnSent) throws IOException {
    if (mFd != null) {
      throw new IOException("Cannot send temporary file; mFd is not null");
    }

    // Opened before any field changes, so a failed open leaves the instance as it was. Lengths
    // above Integer.MAX_VALUE wrap in the int cast below.
    mFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    mMimeType = mimeType;
    mDeleteOnSent = deleteOnSent;
    mFile = file;
    mSize = (int) mFile.length();
    mString = null;
    mFile = file;
  }

  /**
   * Write data into this instance's open file descriptor.
   * @param ins The stream to get the data from.
   * @param mimeType The mime type of the data being written.
   * @throws IOException If no file descriptor is open or writing fails.
   */
  public void setData(InputStream ins, String mimeType) throws IOException {
    if (mFd == null) {
      throw new IOException("Cannot send data; mFd is null");
    }
    OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(mFd);
    {
      int sz = 0;
      int s;
      byte[] b = new byte[8192];
      // Ends when read returns -1 or 0; two reads of 8192 and 100 bytes give a size of 8292.
      while((s = ins.read(b)) > 0) {
        os.write(b, 0, s);
        sz += s;
      }
      os.flush();
      mMimeType = mimeType;
      mSize = sz;
      mFile = null;
      mString = null;
    }
  }

  /**
   * Return true if this instance can be written to i.e. a file descriptor is open and the mime
   * type is null. False otherwise.
   */
  public boolean isWritableData() {
    // True only for a descriptor opened by the private setFile and not yet filled.
    return mMimeType == null && mFd != null;
  }

  public String getMimeType() {
    return mMimeType;
  }

  public int getSize() {
    return mSize;
  }

  public Bundle getMetaData() {
    return mMetaData;
  }

  public void setMetaData(String key, String val) {
    mMetaData.putString(key, val);
  }

  public void setMetaData(String key, int val) {
    mMetaData.putInt(key, val);
  }

  public void setMetaData(String key, boolean val) {
    mMetaData.putBoolean(key, val);
  }

  public String toString() {
    return "[meta=" + mMetaData +
        ", mtype=" + mMimeType +
        ", str=" + mString +
        ", file=" + mFile +
        ", mFd=" + mFd +
        ", sz=" + mSize + "]";
  }
}
