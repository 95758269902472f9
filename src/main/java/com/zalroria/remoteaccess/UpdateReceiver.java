/*
 * Receives the broadcast that a package-installer session commit reports back to, and turns its
 * status into either the system confirmation screen or a toast.
 */
package com.zalroria.remoteaccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** The installer's verdict; when Android needs the user to confirm, its screen is shown. */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // A missing status extra counts as failure, so the toast reports the update as not
        // installed.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no activity task of its own, so the confirmation activity
                // needs NEW_TASK to start.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(confirm);
            }
            return;
        }
        Toast.makeText(c, status == PackageInstaller.STATUS_SUCCESS
                        ? "Corvel Remote updated"
                        : "Update not installed: "
                                + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                Toast.LENGTH_LONG).show();
    }
}
