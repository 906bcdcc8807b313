/*
 * Stand-in for the device's package installer session (android.content.pm.PackageInstaller.Session,
 * host only): Robolectric's session drops what the app writes and answers a commit at once with no
 * status. This one keeps the written package and answers a commit as a device does: "pending user
 * action" with the installer's confirm screen. The user's answer on that screen (the launcher's
 * install or back) comes through answer().
 */
package org.zendetro.host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    // the last committed session
    public static volatile ShadowInstallSession committed;

    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private IntentSender status;

    @Resetter
    public static void reset() { committed = null; }

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offset, long length) { return written; }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        status = statusReceiver;
        committed = this;
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, null,
            new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id()));
    }

    /** The installer's answer to the app: a status, its message, and the screen to show (or null). */
    public void answer(int code, String message, Intent confirm) {
        Intent i = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id()).putExtra(PackageInstaller.EXTRA_STATUS, code);
        if (message != null) i.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (confirm != null) i.putExtra(Intent.EXTRA_INTENT, confirm);
        try {
            status.sendIntent(RuntimeEnvironment.getApplication(), 0, i, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    private int id() { return ReflectionHelpers.<Integer>getField(this, "sessionId"); }
}
