package com.priraro.android.async.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priraro.android.security.AndroidKeychain;
import com.priraro.async.spi.AsyncOpWriteable;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.model.api.common.EntityFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With data encryption off the durable store keeps an op's parameters in clear; with it on and no
 * readable key it stores nothing (the encrypted row read back after a restart is covered by
 * ReliableCallAndroidTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileAsyncPersisterImplTest {

  private static final String PARAMS = "{\"to\":\"alice\",\"pin\":\"4711\"}";

  @Test
  public void plainRowWhenEncryptionOff() throws Exception {
    assertTrue(storeOp(false).contains("alice"));
    assertEquals(0, rawInt("encrypted"));
    MobileAsyncPersisterImpl persister = new MobileAsyncPersisterImpl(context());
    persister.deleteAsyncOp("c1");
    assertNull(persister.getAsyncOp("c1"));
    persister.close();
  }

  @Test
  public void noPlainRowWhenEncryptionIsOnButTheKeyCannotBeRead() throws Exception {
    Files.write(new File(context().getFilesDir(), ".tempks").toPath(),
        "1=AAAAAAAAAAAAAAAAAAAAAA==\n".getBytes(StandardCharsets.ISO_8859_1));
    // a new process: no keychain and no cipher yet
    forget(AndroidKeychain.class, "gMobileKeychain");
    forget(MobileAsyncPersisterImpl.class, "sCipher");
    try {
      fail("stored in clear: " + storeOp(true));
    } catch (PlatformRuntimeException expected) {
    } finally {
      forget(AndroidKeychain.class, "gMobileKeychain");
    }
  }

  private static void forget(Class<?> type, String staticField) throws Exception {
    Field f = type.getDeclaredField(staticField);
    f.setAccessible(true);
    f.set(null, null);
  }

  /** Stores one op and returns its params column as text. */
  private static String storeOp(boolean encrypt) {
    context().getSharedPreferences("magnet.app.ext", 0).edit()
        .putBoolean("ENABLE_DATA_ENCRYPTION", encrypt).commit();
    AsyncOpWriteable op = EntityFactory.createEntity(AsyncOpWriteable.class);
    op.setCorrelationId("c1");
    op.setQueueName("q");
    op.setName("MessageController");
    op.setMethodName("send");
    byte[] bytes = PARAMS.getBytes(StandardCharsets.UTF_8);
    op.setParams(new MobileAsyncPersisterImpl.DataImpl(bytes, bytes.length, "application/json"));
    MobileAsyncPersisterImpl persister = new MobileAsyncPersisterImpl(context());
    persister.setAsyncOp(op);
    persister.close();
    try (SQLiteDatabase db = openDb(); Cursor c = db.rawQuery("SELECT params FROM AsyncOp", null)) {
      assertTrue(c.moveToNext());
      return new String(c.getBlob(0), StandardCharsets.ISO_8859_1);
    }
  }

  private static int rawInt(String column) {
    try (SQLiteDatabase db = openDb(); Cursor c = db.rawQuery("SELECT " + column + " FROM AsyncOp", null)) {
      assertTrue(c.moveToNext());
      return c.getInt(0);
    }
  }

  private static SQLiteDatabase openDb() {
    return SQLiteDatabase.openDatabase(context().getDatabasePath("com.priraro_android_asyncops.db").getPath(),
        null, SQLiteDatabase.OPEN_READONLY);
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }
}
