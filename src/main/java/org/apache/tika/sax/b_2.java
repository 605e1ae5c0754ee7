/*
 * Static one-line helpers over platform and JDK calls. They read named groups from regex matchers
 * and set up the low-importance notification channel and builder used by DayClockSyncService.
 * Others make its foreground-service PendingIntent, a short vibration, temp files and directories,
 * redirect and wait on processes, and register broadcast receivers. The methods keep no state, so
 * they can be called in any order.
 */
package org.apache.tika.sax;

import receivers.ActionReceiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.VibrationEffect;

import com.bravovel.widget.DayClockSyncService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

public abstract class b_2 {
    /**
     * Matcher.group by name throws IllegalArgumentException if the pattern has no such group, and
     * returns null if the group took no part in the match; the same holds for C, h and x.
     */
    public static String A(Matcher matcher) { return matcher.group("separator"); }
    public static void B(NotificationChannel channel) { channel.setDescription("تحديث ويدجت الساعة"); };
    public static String C(Matcher matcher) { return matcher.group("secondOrganization"); }
    /**
     * Public visibility shows the full notification content on a secure lock screen.
     */
    public static void D(NotificationChannel channel) { channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); }
    public static Notification.Builder a(DayClockSyncService service) {
        // The channel ID matches the one in b(); that channel must exist before notifications from
        // this builder can be posted.
        return new Notification.Builder(service, "day_clock_sync_channel");
    };
    public static NotificationChannel b() {
        return new NotificationChannel("day_clock_sync_channel",
                "مزامنة ساعة اليوم", NotificationManager.IMPORTANCE_LOW);
    }
    /**
     * The caller supplies the ID, so several channels made here share one display name.
     */
    public static NotificationChannel c(String channelId) {
        return new NotificationChannel(channelId, "الصلاة القادمة", NotificationManager.IMPORTANCE_LOW);
    }
    public static PendingIntent d(DayClockSyncService service, Intent intent) {
        // Request code 12251 identifies this PendingIntent. FLAG_UPDATE_CURRENT updates the extras
        // of an existing matching one, and FLAG_IMMUTABLE stops the receiver from changing the
        // intent.
        return PendingIntent.getForegroundService(service, 12251, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * A single 200 ms pulse at the device's default strength.
     */
    public static VibrationEffect g() { return VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE); };
    public static String h(Matcher matcher) { return matcher.group("mainOrganization"); }
    public static Path k(FileAttribute[] fileAttributeArray) throws IOException{
        // Creates the file in the default temp directory, with a random part between the prefix
        // and the ".tmp" suffix.
        return Files.createTempFile("TIKA_streamstore_", ".tmp", fileAttributeArray);
    }
    public static void l() { /* no-op */ }
    public static void m(NotificationChannel channel) { channel.setShowBadge(false); }
    public static void o(Context context, ActionReceiver actionReceiver, IntentFilter intentFilter, int n) {
        context.registerReceiver(actionReceiver, intentFilter, n);
    }
    public static void q(ProcessBuilder builder, File file) { builder.redirectOutput(file); }
    /**
     * A path that does not exist is not an error; the boolean result is discarded.
     */
    public static void r(Path path) throws IOException { Files.deleteIfExists(path); }
    public static void s(Path path, FileAttribute[] fileAttributeArray) throws IOException {
        // Missing parent directories are created too, and a path that is already a directory is
        // not an error.
        Files.createDirectories(path, fileAttributeArray);
    }
    public static boolean u(Process process) throws InterruptedException {
        // Returns true only if the process exits within 500 ms; otherwise it returns false and
        // leaves the process running.
        return process.waitFor(500, TimeUnit.MILLISECONDS);
    }
    public static boolean v(Process process, long timeout) throws InterruptedException {
        return process.waitFor(timeout, TimeUnit.MILLISECONDS);
    }
    public static String x(Matcher matcher) { return matcher.group("identifier"); }
    /**
     * Passing null as the sound makes this channel's notifications silent.
     */
    public static void y(NotificationChannel channel) { channel.setSound(null, null); }
    public static void z(Context context, ActionReceiver actionReceiver,
                                                      IntentFilter intentFilter, int flags) {
        // Only senders that hold this permission can deliver broadcasts to the receiver; with a
        // null handler it runs on the main thread.
        context.registerReceiver(actionReceiver, intentFilter,
                "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST",
                null, flags);
    }
}
