/*
 * Posts a single high-priority notification whose tap opens an intent given by the caller.
 * showNotification registers the channel on Android O and later, fills a bare Notification with
 * defaults, trims the title and message, and wraps the intent in a PendingIntent. It then copies
 * everything into a Notification.Builder through API-level branches, attaching extras by hand only
 * below Android N. The constructor stores the NotificationManager in a static field shared by all
 * instances, so a helper must be constructed before any call.
 */
package app.sensor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import si.perpro.android.utmp_basic.R;

public final class NotificationHelper {
    public final Context context;
    /**
     * Static and overwritten by each constructor; showNotification uses whichever manager was
     * stored last.
     */
    public static NotificationManager manager;
    private static final String CHANNEL_ID = "USBTEMP_CHANNEL";

    public NotificationHelper(Context cnt) {
        super();
        this.context = cnt;
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // intent is to open app
    public final void showNotification(final String title, final String message,
                          final Intent nIntent) {

        CharSequence lTitle, lMessage;
        // The id of the channel.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; re-creating a channel with the same ID and values leaves it as
            // it was, and any importance the user chose is kept.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Attachment of a device", NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            mChannel.setDescription("On connection of new device");
            manager.createNotificationChannel(mChannel);
        }
        Context appCntx = this.context.getApplicationContext();
        // These lists start empty and nothing adds to them, so the loops and blocks below that
        // read them do not run.
        ArrayList mActions = new ArrayList<>();
        ArrayList mPersons = new ArrayList<>();
        ArrayList mInvisibleActions = new ArrayList<>();
        // Holds default field values that are copied into the builder; only when, icon,
        // audioStreamType and flags are set on it.
        Notification n = new Notification();

// compose a notification object
        n.when = System.currentTimeMillis();
        n.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> mPeople = new ArrayList<>();
        PendingIntent pendingNIntent = null;
        n.icon = R.drawable.ic_notification;

        lTitle = title;
        lMessage = message;
        if (title != null) {
            // Titles and messages longer than 5 * 1024 = 5120 characters are cut to their first
            // 5120; null passes through as null.
            if (title.length() > 5*1024)
                lTitle = title.subSequence(0, 5*1024);
        }
        if (message != null) {
            if (message.length() > 5*1024)
                lMessage = message.subSequence(0, 5*1024);
        }

        Resources resources = this.context.getResources();

        int color;

            // Android M added the theme-aware overload; the older call is used below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = resources.getColor(R.color.colorPrimary, null);
            } else {
                color = resources.getColor(R.color.colorPrimary);
            }

        n.flags |= Notification.FLAG_AUTO_CANCEL;
        int myFlagIMM = 0;
        // Android 12 and later reject a PendingIntent without an explicit mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            myFlagIMM = PendingIntent.FLAG_IMMUTABLE;
        }
        // The flags are distinct bits, so adding them equals OR-ing them. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and replace its extras with
        // those of nIntent.
        pendingNIntent = PendingIntent.getActivity(this.context.getApplicationContext(), 0, nIntent,
                myFlagIMM + PendingIntent.FLAG_UPDATE_CURRENT);
        // Without a PendingIntent, nothing is shown.
        if (pendingNIntent == null) return;
        ArrayList actions = new ArrayList<>();
        Bundle actionExtras;
        Notification.Builder builder;
        Notification notification;
        // Build the builder
        Bundle extras = new Bundle();

        // From Android O on, the builder must name the channel created above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(appCntx, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(appCntx);
        }
        // fill in the basic info
        builder.setWhen(n.when)
                .setSmallIcon(n.icon, n.iconLevel)
                .setContent(n.contentView)
                .setTicker(n.tickerText, null)

                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                    .setOngoing((n.flags
                            & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags
                            & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags
                            & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(n.defaults)
                .setContentTitle(lTitle)
                .setContentText(lMessage)
                .setContentInfo(null)
                .setContentIntent(pendingNIntent)
                .setDeleteIntent(n.deleteIntent)
                .setFullScreenIntent(null,
                        (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon((Bitmap) null)
                .setNumber(0)
                .setProgress(0, 0, false);
        // Before Lollipop, sound is given with a stream type; later versions pass it with audio
        // attributes in the Lollipop block.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSound(n.sound, n.audioStreamType);
        }
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_HIGH);
        // actions are not supported by this build
        for (Object action : mActions) {
            // Any element would throw here; mActions is empty, so the body never runs.
            Objects.requireNonNull(action);
            throw new NullPointerException();
        }
        builder.setShowWhen(true);
        // On KitKat only, people go through the legacy extras key, because Builder.addPerson
        // exists only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<String> legacyPeople = NotificationCompatUtils.combineLists(
                    NotificationCompatUtils.getPeople(mPersons),
                    mPeople);
            if (legacyPeople != null && !legacyPeople.isEmpty()) {
                extras.putStringArray("android.people",
                        legacyPeople.toArray(new String[legacyPeople.size()]));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setLocalOnly(false)
                    .setGroup(null)
                    .setGroupSummary(false)
                    .setSortKey(null);
        }
        actionExtras = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory("sys")
                    .setColor(color)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(null)
                    .setSound(n.sound, n.audioAttributes);
            List<String> allPeople = mPeople;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                allPeople = NotificationCompatUtils.combineLists(
                        NotificationCompatUtils.getPeople(mPersons),
                        mPeople);
            }
            if (allPeople != null && !allPeople.isEmpty()) {
                for (String person : allPeople) {
                    builder.addPerson(person);
                }
            }
            // The list is empty, so actionExtras stays null and the car extension bundles are
            // never built.
            List allActions = mInvisibleActions;
            if (allActions.size() > 0) {
                actionExtras = new Bundle();
                Bundle carExtras = actionExtras.getBundle("android.car.EXTENSIONS");
                if (carExtras == null) {
                    carExtras = new Bundle();
                }
                Bundle cleanCarExtras = new Bundle(carExtras);
                Bundle invisibleActions = new Bundle();
                if (allActions.size() > 0) {
                    // invisible actions are not supported by this build
                    Objects.requireNonNull(allActions.get(0));
                    throw new NullPointerException();
                }
                carExtras.putBundle("invisible_actions", invisibleActions);
                cleanCarExtras.putBundle("invisible_actions", invisibleActions);
                actionExtras.putBundle("android.car.EXTENSIONS", carExtras);
                extras.putBundle("android.car.EXTENSIONS", cleanCarExtras);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the builder's extras are set to actionExtras, which is null here, and the
            // extras bundle assembled above goes unused.
            builder.setExtras(actionExtras)
                    .setRemoteInputHistory((CharSequence[]) null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(Notification.BADGE_ICON_NONE)
                    .setSettingsText(null)
                    .setShortcutId(null)
                    .setTimeoutAfter(0)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);

            // CHANNEL_ID is a non-empty constant, so this always runs on O and later; it clears
            // sound, defaults, lights and vibration because the channel controls them.
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                builder.setSound(null)
                    .setDefaults(0)
                    .setLights(0, 0, 0)
                    .setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // person objects are not supported by this build
            for (Object person : mPersons) {
                Objects.requireNonNull(person);
                throw new NullPointerException();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(true);
            builder.setBubbleMetadata(null);
        }
        // Extras are attached by hand only below N: KitKat adds an action-extras map, and older
        // versions merge extras into the built notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification =  builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setExtras(extras);
            notification = builder.build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SparseArray<Bundle> actionExtrasMap = NotificationCompatUtils.buildActionExtrasMap(actions);
            if (actionExtrasMap != null) {
                extras.putSparseParcelableArray(
                        "android.support.actionExtras", actionExtrasMap);
            }
            builder.setExtras(extras);
            notification = builder.build();
        } else {
            notification = builder.build();
            Bundle legacyExtras = NotificationCompatUtils.getExtras(notification);
            Bundle bundle = new Bundle(extras);
            // Keys already in the built notification's extras are removed from the copy, so putAll
            // adds new keys without overwriting existing ones.
            for (String key : extras.keySet()) {
                if (legacyExtras.containsKey(key)) {
                    bundle.remove(key);
                }
            }
            legacyExtras.putAll(bundle);
            SparseArray<Bundle> actionExtrasMap = NotificationCompatUtils.buildActionExtrasMap(actions);
            if (actionExtrasMap != null) {
                NotificationCompatUtils.getExtras(notification).putSparseParcelableArray(
                        "android.support.actionExtras", actionExtrasMap);
            }
        }
        // The fixed ID 0 makes each call replace the previous notification instead of adding
        // another.
        manager.notify(0, notification);
    }
}
