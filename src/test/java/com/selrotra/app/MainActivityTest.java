/*
 * Exercises MainActivity under Robolectric by calling the page's JavaScript interfaces on the
 * bridge's WebView through reflection, then checking what reached the print, text-to-speech and
 * activity-start shadows. Each test starts from an activity built by the launcher intent. Print
 * jobs collect in a static list that a shadow fills, and speech is checked on the most recently
 * created TextToSpeech. Boot behaviour is driven by broadcasts after the autostart setting is
 * changed through the same interface.
 */
package com.selrotra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls, made on the objects that MainActivity registers on the bridge's WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingPrintManager.class)
public class MainActivityTest {
  /**
   * Arabic-script text, so the speech tests show that the exact string passed to speak reaches the
   * engine.
   */
  private static final String NAME = "أحمد";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /** Robolectric has no print service: this records the jobs that it is given. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static, so jobs from earlier tests remain unless a test clears the list first, as the print
     * test does.
     */
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(name);
      // The activity receives no PrintJob back from this shadow.
      return null;
    }
  }

  @Before
  public void start() {
    // A current WebView package is registered with the shadow before the activity is built.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails early if the launcher intent does not resolve to MainActivity, so every test starts
    // the activity the way the launcher would.
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
  }

  /**
   * Invokes the first public method with a matching name, so overloads are not told apart. It then
   * idles the main looper so work posted by the call finishes before assertions; an unknown name
   * throws NoSuchMethodException.
   */
  private Object call(String bridge, String method, Object... args) throws Exception {
    Object target = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(bridge);
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(method)) {
        m.setAccessible(true);
        Object result = m.invoke(target, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
      }
    }
    throw new NoSuchMethodException(method);
  }

  /**
   * Returns the shadow of whichever TextToSpeech was created last, so it follows a replaced
   * engine.
   */
  private ShadowTextToSpeech engine() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void startLoadsTheAppAndRegistersBothInterfaces() {
    WebView webView = activity.getBridge().getWebView();
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidPrint"));
    assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidSelrotra"));
  }

  @Test
  public void printRendersWithoutScriptsAndNamesTheJobByTitle() throws Exception {
    RecordingPrintManager.jobs.clear();
    // A real title, an empty one and null; the expected job names show that both of the last two
    // are named Clinic.
    for (String title : new String[] {"Ali Hassan", "", null}) {
      call("AndroidPrint", "print", "<p>Ali</p><script>x()</script>", title);
      WebView hidden = ReflectionHelpers.getField(activity, "printView");
      assertFalse(hidden.getSettings().getJavaScriptEnabled());
      assertEquals("<p>Ali</p><script>x()</script>",
          shadowOf(hidden).getLastLoadDataWithBaseURL().data);
      // The print job is only expected after onPageFinished, so the test fires it by hand on the
      // hidden view.
      shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://clinic-app.example/");
    }
    assertEquals(List.of("Ali Hassan", "Clinic", "Clinic"), RecordingPrintManager.jobs);
  }

  @Test
  public void prepareVoiceTakesEgyptianArabicElseArabicAtRate09() throws Exception {
    call("AndroidSelrotra", "prepareVoice");
    // With no language marked available, the first init still leaves plain Arabic selected.
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(new Locale("ar"), engine().getCurrentLanguage());
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar", "EG"));
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(new Locale("ar", "EG"), engine().getCurrentLanguage());
    // The engine's params hold the speech rate multiplied by 100, so a rate of 0.9 reads as 90.
    Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    assertEquals(90, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
  }

  @Test
  public void speakSaysTheNameOnlyOnceAnArabicVoiceIsReady() throws Exception {
    // The first two results are false: before any init, and after an init when Arabic is
    // unavailable. Only an init once Arabic is available allows speech.
    assertEquals(false, call("AndroidSelrotra", "speak", NAME));
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(false, call("AndroidSelrotra", "speak", NAME));
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(true, call("AndroidSelrotra", "speak", NAME));
    assertEquals(NAME, engine().getLastSpokenText());
    assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
  }

  @Test
  public void closeShutsTheEngineDownAndALateInitConfiguresNothing() throws Exception {
    call("AndroidSelrotra", "prepareVoice");
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    // Destroying the activity must shut the engine down. An init arriving afterwards must set no
    // language, even with Arabic available.
    controller.destroy();
    assertTrue(engine().isShutdown());
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertNull(engine().getCurrentLanguage());
  }

  private Intent openedBy(Intent broadcast) {
    Application app = RuntimeEnvironment.getApplication();
    // Idling runs the receivers; getNextStartedActivity returns null when nothing was started.
    app.sendBroadcast(broadcast);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void bootOpensTheAppInANewTaskOnlyWhenAutostartIsOn() throws Exception {
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    assertNull(openedBy(boot));
    call("AndroidSelrotra", "setAutostart", false);
    assertNull(openedBy(boot));
    call("AndroidSelrotra", "setAutostart", true);
    // This explicit intent reaches BootReceiver directly, so a null result shows that the receiver
    // itself ignores locked boot even with autostart on.
    assertNull(openedBy(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setClass(activity, BootReceiver.class)));
    Intent opened = openedBy(boot);
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    // NEW_TASK is required because the start comes from a receiver's context, not from an
    // activity.
    assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
