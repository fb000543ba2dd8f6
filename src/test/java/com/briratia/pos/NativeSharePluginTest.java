/*
 * Checks NativeShare.shareText through the bridge. Valid text must open a chooser that wraps a
 * plain-text send intent. Blank text, or a device with no activity for the chooser, must end in a
 * rejection.
 */
package com.briratia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeSharePluginTest {
  @Test
  public void shareTextOpensTheChooserAroundATextIntent() throws Exception {
    AppHarness app = new AppHarness();

    JSONObject answer = app.answer(app.call("NativeShare", "shareText", "{text:'hello',title:'T'}"));

    assertTrue(answer.getBoolean("success"));
    // The chooser is the started intent; the send intent travels inside it as EXTRA_INTENT.
    Intent chooser = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("T", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    // The typed getParcelableExtra needs API 33 or newer.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void blankTextOrNoSharingAppIsRejected() throws Exception {
    AppHarness app = new AppHarness();

    assertEquals("Nothing to share.", app.rejection(app.call("NativeShare", "shareText", "{text:'   ',title:'T'}")));
    // Blank text is rejected before any intent is started, so nothing is queued.
    assertNull(shadowOf(app.activity).getNextStartedActivity());

    // With activities checked, nothing on this host answers the chooser.
    shadowOf(app.activity.getApplication()).checkActivities(true);
    // With activity checks on, nothing resolves the chooser, so starting it fails; this call also
    // omits title, so a missing title is allowed.
    assertEquals("No app can share text.", app.rejection(app.call("NativeShare", "shareText", "{text:'hello'}")));
  }
}
