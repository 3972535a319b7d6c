package com.selrotra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

  private WebView printView;
  private TextToSpeech tts;
  private boolean ttsArabic = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Register our native printing bridge: JS calls window.AndroidPrint.print(html, title)
    getBridge().getWebView().addJavascriptInterface(new PrintBridge(), "AndroidPrint");
    // And window.AndroidSelrotra.speak(name) — uses the device's own Android speech engine
    // to say the patient's name, setAutostart(flag) — turns "open Selrotra when the tablet starts"
    // on/off, and prepareVoice() — warms the speech engine up ahead of the first call.
    getBridge().getWebView().addJavascriptInterface(new SelrotraBridge(), "AndroidSelrotra");
  }

  @Override
  public void onDestroy() {
    // Nulling tts makes a pending init callback skip setup; the lock keeps speak() off the engine
    // while it is shut down.
    synchronized (this) {
      if (tts != null) {
        tts.shutdown();
        tts = null;
      }
    }
    super.onDestroy();
  }

  /** Warm up the speech engine in the background (see prepareVoice below). */
  private void startTts() {
    if (tts != null) return;
    tts = new TextToSpeech(getApplicationContext(), status -> {
      // onDestroy may shut down and clear tts before initialisation reports back; then nothing is
      // configured.
      if (status == TextToSpeech.SUCCESS && tts != null) {
        // Prefer an Egyptian Arabic voice, then any Arabic voice; remember whether one is usable.
        int r = tts.setLanguage(new Locale("ar", "EG"));
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
          r = tts.setLanguage(new Locale("ar"));
        }
        // ttsArabic stays false unless the engine started and accepted an Arabic locale, so
        // speak() keeps returning false.
        ttsArabic = !(r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED);
        tts.setSpeechRate(0.9f);
      }
    });
  }

  /** Native printing: shows the system print dialog / sends to a printer. */
  private class PrintBridge {
    @JavascriptInterface
    public void print(final String html, final String title) {
      runOnUiThread(() -> {
        // The HTML is rendered in a hidden WebView and printed once it has loaded.
        WebView pv = new WebView(MainActivity.this);
        // Scripts in the printed HTML never run; it is rendered only for printing.
        pv.getSettings().setJavaScriptEnabled(false);
        pv.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView wv, String url) {
            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // Falls back to "Clinic" for a null or empty title; the same name labels the job and
            // its adapter.
            String jobName = (title != null && !title.isEmpty()) ? title : "Clinic";
            pm.print(jobName, wv.createPrintDocumentAdapter(jobName),
                new PrintAttributes.Builder().build());
            printView = null;
          }
        });
        pv.loadDataWithBaseURL("https://clinic-app.example/", html, "text/html", "UTF-8", null);
        // Keep a reference so the WebView isn't collected before printing starts.
        printView = pv;
      });
    }
  }

  /** Native in-app speaker: JS calls AndroidSelrotra.speak(name) at arrival. */
  private class SelrotraBridge {
    /** Call at splash: warm TTS up in the background. */
    @JavascriptInterface
    public void prepareVoice() {
      // JavaScript interface calls arrive on a background thread, so engine creation is posted to
      // the UI thread.
      runOnUiThread(MainActivity.this::startTts);
    }

    /** Turn "open Selrotra automatically when the tablet starts" on or off
     *  (see BootReceiver.java for how it actually launches at boot). */
    @JavascriptInterface
    public void setAutostart(boolean enabled) {
      SharedPreferences p = getSharedPreferences(BootReceiver.PREFS, Context.MODE_PRIVATE);
      p.edit().putBoolean(BootReceiver.KEY, enabled).apply();
    }

    /** Returns true only if this device's own speech engine will say the name in Arabic. */
    @JavascriptInterface
    public boolean speak(final String name) {
      // The first call only starts the engine and returns false; later calls speak once it is
      // ready.
      // Calls arrive on the bridge thread: the lock keeps onDestroy from shutting the engine down
      // between the check and its use.
      synchronized (MainActivity.this) {
        if (tts == null) {
          runOnUiThread(MainActivity.this::startTts); // warm up for the next call
          return false; // not ready yet
        }
        if (!ttsArabic) return false; // no Arabic voice on this device
        // QUEUE_FLUSH cuts off any name still being spoken.
        tts.speak(name, TextToSpeech.QUEUE_FLUSH, null, "selrotra-call");
        return true;
      }
    }
  }
}
