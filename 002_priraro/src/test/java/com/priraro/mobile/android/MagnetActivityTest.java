package com.priraro.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.priraro.core.ManagedServices;
import com.priraro.meta.AppMetaService;
import com.priraro.mobile.android.inject.InjectView;

import javax.inject.Inject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MagnetActivityTest {

  public static class Plain extends MagnetActivity {
    @Inject AppMetaService meta;
    @InjectView(7) TextView label;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TextView v = new TextView(this);
      v.setId(7);
      setContentView(v);
    }
  }

  public static class Listed extends MagnetListActivity {
    @Inject AppMetaService meta;
    @InjectView(android.R.id.list) ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ListView v = new ListView(this);
      v.setId(android.R.id.list);
      setContentView(v);
    }
  }

  public static class Tabbed extends MagnetTabActivity {
    @Inject AppMetaService meta;
    @InjectView(android.R.id.tabs) TabWidget tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TabHost host = new TabHost(this);
      host.setId(android.R.id.tabhost);
      LinearLayout box = new LinearLayout(this);
      TabWidget tabs = new TabWidget(this);
      tabs.setId(android.R.id.tabs);
      FrameLayout content = new FrameLayout(this);
      content.setId(android.R.id.tabcontent);
      box.addView(tabs);
      box.addView(content);
      host.addView(box);
      setContentView(host);
    }
  }

  /** Finishing the activity gives back its share: once the application ends, the kernel stops. */
  private static void finishAndEnd(ActivityController<?> c) {
    c.get().finish();
    c.pause().stop().destroy();
    assertNotNull(ManagedServices.resume());
    RuntimeEnvironment.getApplication().onTerminate();
    assertNull(ManagedServices.resume());
  }

  @Test
  public void activityIsInjectedSurvivesRecreationAndStopsWhenFinishing() {
    ActivityController<Plain> c = Robolectric.buildActivity(Plain.class).setup();
    Plain first = c.get();
    assertEquals("com.priraro.mobile.android", first.meta.getAppId());
    assertSame(first.findViewById(7), first.label);

    ManagedServices running = ManagedServices.resume();
    c.recreate();
    Plain second = c.get();
    assertNotSame(first, second);
    assertSame(running, ManagedServices.resume());
    assertNotNull(second.meta);
    assertSame(second.findViewById(7), second.label);
    // A second start would hold a share that no stop gives back.
    finishAndEnd(c);
  }

  @Test
  public void listActivityIsInjectedAndStopsWhenFinishing() {
    ActivityController<Listed> c = Robolectric.buildActivity(Listed.class).setup();
    assertNotNull(c.get().meta);
    assertSame(c.get().getListView(), c.get().list);
    finishAndEnd(c);
  }

  @Test
  public void tabActivityIsInjectedAndStopsWhenFinishing() {
    ActivityController<Tabbed> c = Robolectric.buildActivity(Tabbed.class).setup();
    assertNotNull(c.get().meta);
    assertSame(c.get().getTabHost().getTabWidget(), c.get().tabs);
    finishAndEnd(c);
  }
}
