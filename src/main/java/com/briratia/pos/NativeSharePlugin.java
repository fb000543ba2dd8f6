/*
 * Lets JavaScript share text through the system chooser. Blank text is rejected. The send intent
 * is wrapped in a chooser and started on the UI thread, and the call resolves once the chooser has
 * started.
 */
package com.briratia.pos;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeShare")
public class NativeSharePlugin extends Plugin {
  @PluginMethod
  public void shareText(PluginCall call) {
    String text = call.getString("text");
    if (text == null || text.trim().isEmpty()) {
      call.reject("Nothing to share.");
      return;
    }

    String title = call.getString("title", "");
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    // An empty title is passed as null, so the chooser shows its default heading.
    Intent chooser = Intent.createChooser(intent, title == null || title.isEmpty() ? null : title);

    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(chooser);
        // Resolving means the chooser opened, not that the text was actually sent.
        call.resolve();
      } catch (ActivityNotFoundException error) {
        call.reject("No app can share text.", error);
      }
    });
  }
}
