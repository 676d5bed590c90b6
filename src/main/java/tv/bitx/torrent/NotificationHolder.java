/*
 * Updates the progress bar and text in a torrent notification's custom views and reposts the
 * notification, at most once every four calls except on completion. The views are taken from the
 * notification at construction and only on Jelly Bean or later; without them, updates post
 * nothing. In indeterminate mode a spinning bar with "Downloading..." is shown whatever the
 * progress.
 */
package tv.bitx.torrent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import org.videolan.libvlc.util.AndroidUtil;

import tv.bitx.media.R;

/**
 * Utility class for a torrent notification.
 */
public class NotificationHolder {

    private Notification notification;
    private NotificationManager notificationManager;
    private RemoteViews contentView;
    private RemoteViews bigContentView;
    private boolean indeterminate;
    private int notificationId;
    /**
     * Calls left to skip before the next repost; reset to 3 after each one.
     */
    private int throttleCounter;

    public NotificationHolder(Notification notification, int notificationId, boolean indeterminate, Context context) {
        this.notification = notification;
        this.notificationId = notificationId;
        this.indeterminate = indeterminate;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (AndroidUtil.isJellyBeanOrLater()) {
            contentView = notification.contentView;
            bigContentView = notification.bigContentView;
        }
    }

    public void updateNotificationProgress(double progress) {
        // The completion is always shown at once.
        if (throttleCounter > 0 && progress != 1) {
            --throttleCounter;
        } else {
            throttleCounter = 3;

            if (AndroidUtil.isJellyBeanOrLater() && contentView != null && indeterminate) {
                contentView.setProgressBar(R.id.progress_bar, 100, 0, true);
                contentView.setTextViewText(R.id.downloading_progress, "Downloading...");
                bigContentView.setProgressBar(R.id.progress_bar, 100, 0, true);
                bigContentView.setTextViewText(R.id.downloading_progress, "Downloading...");
                postNotification();
            }

            if (AndroidUtil.isJellyBeanOrLater() && contentView != null && !indeterminate) {
                String progressText;
                if (progress == 1) {
                    progressText = "Done";
                } else {
                    // Example: progress 0.456 gives "Downloading... (45 %)" and a bar at 45 of
                    // 100, since the cast truncates.
                    progressText = "Downloading... (" + (int) (progress * 100) + " %)";
                }

                contentView.setProgressBar(R.id.progress_bar, 100, (int) (progress * 100), false);
                contentView.setTextViewText(R.id.downloading_progress, progressText);
                bigContentView.setProgressBar(R.id.progress_bar, 100, (int) (progress * 100), false);
                bigContentView.setTextViewText(R.id.downloading_progress, progressText);
                postNotification();
            }
        }
    }

    private void postNotification() {
        try {
            // NullPointerException and any other RuntimeException from notify are swallowed, so a
            // failed update never reaches the caller.
            notificationManager.notify(notificationId, notification);
        } catch (NullPointerException e) {
        } catch (RuntimeException e) {
        }
    }

}
