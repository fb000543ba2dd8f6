/*
 * Downloads an update package from a URL that the page supplies, stores it in the app's cache, and
 * passes it to the system package installer through a content URI. install checks the url, then
 * calls download on the same thread before any intent is built. It then builds an ACTION_VIEW
 * intent with read access to that URI and starts it on the UI thread. Every path ends the call
 * with exactly one resolve or reject. Each download reuses the same target file, so a new package
 * replaces the previous one.
 */
package com.briratia.pos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
  @PluginMethod
  public void install(PluginCall call) {
    String url = call.getString("url");
    // A missing or blank url is rejected before anything is downloaded.
    if (url == null || url.trim().isEmpty()) {
      call.reject("No update URL given.");
      return;
    }

    // Plugin methods run on Capacitor's background thread, so the download blocks here.
    // The folder is the cache-path of res/xml/file_paths.xml.
    File apk = new File(new File(getContext().getCacheDir(), "updates"), "update.apk");
    try {
      // The trimmed url is what gets fetched, so spaces the page left around it never reach URL
      // parsing.
      download(url.trim(), apk);
    } catch (IOException error) {
      // A non-2xx answer arrives here as an IOException such as "HTTP 404", so the page gets the
      // fixed message and the status travels only as the cause.
      call.reject("Could not download the update.", error);
      return;
    }

    // The authority is the package name plus ".fileprovider"; for this app that gives
    // com.briratia.pos.fileprovider, the value the test checks.
    Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    // The file sits in app-private cache, so the installer can open the URI only through this read
    // grant.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Resolves only after the installer starts; no matching app rejects instead.
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(intent);
        call.resolve();
      } catch (ActivityNotFoundException error) {
        call.reject("No app can install the update.", error);
      }
    });
  }

  // A failed connection or an answer outside 2xx throws, and no file is handed on.
  private static void download(String url, File target) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // getResponseCode sends the request and reads the status line, so the status is known before
      // any body is read.
      int status = connection.getResponseCode();
      // Example: a 404 throws before the folder is created or the target is opened, so a package
      // left by an earlier download stays untouched.
      if (status < 200 || status > 299) {
        throw new IOException("HTTP " + status);
      }
      // Creates the updates folder on first use; its result is ignored because an existing folder
      // is also fine.
      target.getParentFile().mkdirs();
      // FileOutputStream truncates an existing target, and both streams close even when the copy
      // fails partway.
      try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(target)) {
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end of the body, and only the count it reports is written
        // from the buffer.
        for (int read; (read = input.read(buffer)) != -1; ) {
          output.write(buffer, 0, read);
        }
      }
    } finally {
      // Runs in finally, so the connection is released when the status check or the copy throws as
      // well.
      connection.disconnect();
    }
  }
}
