package com.selrotra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Launch Selrotra automatically after the tablet boots, so it comes back on its own
 * without anyone needing to touch it. Only does so if the user turned
 * "open Selrotra when it starts" on.
 */
public class BootReceiver extends BroadcastReceiver {
  static final String PREFS = "selrotra";
  static final String KEY = "autostart";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Stays off until the page calls setAutostart(true), which writes this same key.
    if (!prefs.getBoolean(KEY, false)) return; // user didn't ask for this
    try {
      Intent open = new Intent(ctx, MainActivity.class);
      // A receiver's context is not an activity, so starting an activity from it needs a new task;
      // without this flag the call throws.
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(open);
    } catch (Exception e) {
      // best effort: if it can't start, there is nothing else to do
    }
  }
}
