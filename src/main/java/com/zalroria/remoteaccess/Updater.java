/*
 * Checks for, downloads and installs a newer build of this same app. check fetches a manifest and
 * its detached signature on a background thread, hands both to UpdateManifest.verify, and offers
 * an install dialog on the UI thread only when the verified versionCode exceeds the installed one.
 * Accepting runs download, which streams the APK into the cache while counting and hashing it;
 * checkApk then compares both against the manifest before install hands the file to a
 * PackageInstaller session. The session result arrives at UpdateReceiver, while progress and
 * errors go to the user through the say callback.
 */
package com.zalroria.remoteaccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.function.Consumer;

/**
 * Verify before install:
 *
 *   1. latest.json + .sig   -> UpdateManifest rejects anything a stranger
 *      could have typed (signature against the compiled-in key)
 *   2. the APK named there  -> must hash to the pinned sha256, in stream
 *   3. PackageInstaller     -> Android re-checks signing-key continuity
 *      against the installed app and refuses any stranger on its own
 */
public final class Updater {
    /**
     * The preferences file holds only the time of the last verified check, in epoch milliseconds
     * under LAST.
     */
    private static final String PREFS = "updates", LAST = "last_check";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    private final Activity activity;
    /**
     * Receives every status line meant for the user; this class never displays them itself.
     */
    private final Consumer<String> say;

    public Updater(Activity activity, Consumer<String> say) {
        this.activity = activity;
        this.say = say;
    }

    /** versionCode actually installed here — the accurate local watermark */
    public static long installedCode(Context c) {
        try {
            // Returns 0 when the lookup fails, so any verified manifest, whose versionCode is at
            // least 1, then counts as newer.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) { return 0; }
    }

    public static String installedName(Context c) {
        try {
            // Used only for display, so a failed lookup yields a placeholder instead of an
            // exception.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) { return "?"; }
    }

    /** Automatic checks run at most once a day and stay silent unless an update is found */
    public void check(boolean manual) {
        SharedPreferences p = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: last stamp at 10:00 and an automatic call at 20:00 gives 36,000,000 ms, below
        // DAY, so it returns with no network traffic; manual calls skip this gate. A missing stamp
        // reads as 0, so the first automatic check runs.
        if (!manual && System.currentTimeMillis() - p.getLong(LAST, 0) < DAY) return;
        if (manual) say.accept("Checking for updates...");
        new Thread(() -> {
            try {
                // Both fetches are capped: the manifest at 65536 bytes, matching the limit verify
                // enforces, and the signature at 4096.
                byte[] m = get("https://remote.vendor.example/update/latest.json", 65536);
                byte[] sig = get("https://remote.vendor.example/update/latest.json.sig", 4096);
                UpdateManifest update = UpdateManifest.verify(m,
                        new String(sig, "UTF-8"));
                // The stamp is written only after the signature verifies, so a failed or forged
                // fetch leaves automatic checks free to retry on the next call.
                p.edit().putLong(LAST, System.currentTimeMillis()).apply();
                // Read on the worker thread so the UI callback only compares numbers.
                long installed = installedCode(activity);
                activity.runOnUiThread(() -> {
                    // An equal or lower versionCode is not offered, and automatic checks say
                    // nothing in that case.
                    if (!update.newerThan(installed)) {
                        if (manual) say.accept("Up to date (" + installedName(activity) + ")");
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Update " + update.versionName + " available")
                            .setMessage((update.notes.isEmpty() ? "" : update.notes + "\n\n")
                                    + "Download and install it now? Your enrollment is kept.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Install", (d, x) -> download(update))
                            .show();
                });
            } catch (Exception e) {
                // Only the exception class name is shown, and only for manual checks; automatic
                // failures stay silent.
                if (manual) activity.runOnUiThread(() ->
                        say.accept("Update check failed: " + e.getClass().getSimpleName()));
            }
        }).start();
    }

    private void download(UpdateManifest u) {
        // Without the install-unknown-apps permission the session cannot proceed, so the user is
        // sent to that settings screen for this package and must tap Install again afterwards.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Allow Corvel Remote to install its own updates, then tap Install again.")
                    .setPositiveButton("Settings", (d, x) -> activity.startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("Cancel", null).show();
            return;
        }
        say.accept("Downloading " + u.versionName + "...");
        new Thread(() -> {
            File dir = new File(activity.getCacheDir(), "updates");
            // The manifest limits apk to letters, digits, dot, underscore and dash with no leading
            // dot, so this path stays inside the updates directory.
            File out = new File(dir, u.apk);
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cache");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long total = 0;
                HttpURLConnection c = open(u.apkUrl());     // https only, no redirects
                try (InputStream in = c.getInputStream();
                        OutputStream fs = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    // A read returning 0 or -1 ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        total += n;
                        // Aborts as soon as the stream exceeds the signed size, so an oversized
                        // response never fills the cache; a short download is caught later by
                        // checkApk.
                        if (total > u.size) throw new SecurityException("Update larger than signed");
                        // The digest is fed the same bytes that are written, so it describes
                        // exactly the file that will be installed.
                        sha.update(buf, 0, n);
                        fs.write(buf, 0, n);
                    }
                } finally {
                    c.disconnect();
                }
                u.checkApk(total, sha.digest());                 // throws before anything is installed
                install(out);                                   // Android still re-checks the signature
            } catch (Exception e) {
                // Any failure, including a size or hash mismatch, removes the partial or rejected
                // file.
                out.delete();
                activity.runOnUiThread(() -> say.accept("Update failed: " + e.getMessage()));
            }
        }).start();
    }

    private void install(File apk) throws IOException {
        PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binding the session to this package name makes the installer refuse an APK for another
        // package.
        params.setAppPackageName(activity.getPackageName());
        int id = pi.createSession(params);
        try (PackageInstaller.Session session = pi.openSession(id)) {
            // The declared length lets the installer reserve space for the single base.apk entry.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                    InputStream in = new FileInputStream(apk)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // Makes the written bytes durable before commit reads them.
                session.fsync(out);
            } catch (IOException e) { session.abandon(); throw e; }
            // Android 12 and later require an explicit mutability flag, and the installer adds its
            // status extras to this intent, so it must be mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // Using the session id as request code keeps each session's PendingIntent distinct;
            // FLAG_UPDATE_CURRENT refreshes an existing one.
            PendingIntent pending = PendingIntent.getBroadcast(activity, id,
                    new Intent(activity, UpdateReceiver.class).setPackage(activity.getPackageName()), flags);
            // Commit returns at once; the outcome, including any confirmation step, arrives later
            // at UpdateReceiver.
            session.commit(pending.getIntentSender());
        } finally {
            // The cached copy is deleted whether or not commit ran, since the session keeps its
            // own copy of what was written.
            apk.delete();
        }
        activity.runOnUiThread(() -> say.accept("Installing update - confirm on the next screen"));
    }

    private static HttpURLConnection open(String u) throws IOException {
        URL url = new URL(u);
        // Rejects any non-https URL before a connection is opened.
        if (!"https".equals(url.getProtocol())) throw new IOException("https only");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx response fails the 200 check below rather than
        // leading elsewhere.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "CorvelRemote");
        // getResponseCode sends the request, so callers receive a connection whose body is ready
        // to read.
        if (c.getResponseCode() != 200) {
            c.disconnect();
            throw new IOException("HTTP " + c.getResponseCode());
        }
        return c;
    }

    private static byte[] get(String u, int cap) throws IOException {
        HttpURLConnection c = open(u);
        try (InputStream in = c.getInputStream()) {
            byte[] b = BoundedInput.read(in, cap);
            // A body longer than cap is rejected here rather than returned.
            if (b.length > cap) throw new IOException("too large");
            return b;
        } finally {
            c.disconnect();
        }
    }
}
