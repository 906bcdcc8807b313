// Stand-in for androidx.core.app.NotificationCompat; not the real library.
// Hands every call on to the platform's android.app.Notification.Builder and its styles.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Passes each builder and style call straight to the platform's Notification.Builder and styles,
 * with only the channel argument checked against the API level, so a notification gets only what
 * the running platform supports.
 */
@SuppressWarnings("deprecation")
public final class NotificationCompat {
    private NotificationCompat() {}

    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    public abstract static class Style {
        abstract Notification.Style platform();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle s = new Notification.BigTextStyle();
        public BigTextStyle bigText(CharSequence t) { s.bigText(t); return this; }
        Notification.Style platform() { return s; }
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle s = new Notification.BigPictureStyle();
        public BigPictureStyle bigPicture(Bitmap b) { s.bigPicture(b); return this; }
        public BigPictureStyle setSummaryText(CharSequence t) { s.setSummaryText(t); return this; }
        Notification.Style platform() { return s; }
    }

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context ctx, String channel) {
            // Channels exist from API 26; older systems ignore them.
            b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setColor(int argb) { b.setColor(argb); return this; }
        public Builder setContentTitle(CharSequence t) { b.setContentTitle(t); return this; }
        public Builder setContentText(CharSequence t) { b.setContentText(t); return this; }
        public Builder setContentIntent(PendingIntent i) { b.setContentIntent(i); return this; }
        public Builder setAutoCancel(boolean v) { b.setAutoCancel(v); return this; }
        public Builder setPriority(int p) { b.setPriority(p); return this; }
        /**
         * A null style throws here, unlike the library, where setStyle(null) clears the style.
         */
        public Builder setStyle(Style s) { b.setStyle(s.platform()); return this; }
        public Builder setLargeIcon(Bitmap bmp) { b.setLargeIcon(bmp); return this; }
        public Builder setOngoing(boolean v) { b.setOngoing(v); return this; }
        public Builder setOnlyAlertOnce(boolean v) { b.setOnlyAlertOnce(v); return this; }
        public Builder setShowWhen(boolean v) { b.setShowWhen(v); return this; }
        public Builder setCategory(String c) { b.setCategory(c); return this; }
        public Builder addAction(int icon, CharSequence title, PendingIntent i) { b.addAction(icon, title, i); return this; }
        public Builder setWhen(long when) { b.setWhen(when); return this; }
        public Builder setUsesChronometer(boolean v) { b.setUsesChronometer(v); return this; }
        public Notification build() { return b.build(); }
    }
}
