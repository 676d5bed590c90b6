/*
 * On every callback the listener looks up the current cast session through the shared cast context
 * instead of holding one, so a missing session or status just throws and is swallowed. The queue
 * callback arms a flag that the status callback consumes, so an idle-with-error status only ends
 * the session after an empty queue was seen first.
 */
package tv.bitx.chromecast;

import android.content.Context;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.videolan.vlc.VLCApplication;

/**
 * Ends the cast session once the queue has emptied and the player later reports idle with an
 * error.
 */
public class CommonRemoteMediaListener implements RemoteMediaClient.Listener {

	private Context context;
	/**
	 * Set by onQueryStatusUpdated when the queue count is zero or below, and read only by
	 * onStatusUpdated; it is the one piece of state shared between the two callbacks.
	 */
	private boolean pendingSessionEnd = false;

	public CommonRemoteMediaListener(Context context) {
		this.context = context;
	}

	@Override
	public void onStatusUpdated() {
		try {
			SessionManager sessionManager = CastContext.getSharedInstance(
					context).getSessionManager();
			CastSession session = sessionManager.getCurrentCastSession();
			RemoteMediaClient remoteMediaClient = session
					.getRemoteMediaClient();

			MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();

			int state = mediaStatus.getPlayerState();
			int idleReason = mediaStatus.getIdleReason();

			if(pendingSessionEnd &&
					state == MediaStatus.PLAYER_STATE_IDLE &&
					idleReason == MediaStatus.IDLE_REASON_ERROR) {
				// Cleared before the session is ended, so each arming ends at most one session
				// even if idle-error statuses repeat.
				pendingSessionEnd = false;
				sessionManager.endCurrentSession(true);
			}

		} catch (Throwable t) {
			// no session or status yet
		}
	}

	@Override
	public void onMetadataUpdated() {
		// unused
	}

	@Override
	public void onQueueStatusUpdated() {
		try {
			SessionManager sessionManager = CastContext.getSharedInstance(
					context).getSessionManager();
			CastSession session = sessionManager.getCurrentCastSession();
			RemoteMediaClient remoteMediaClient = session
					.getRemoteMediaClient();
			MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
			int queueLength = mediaStatus.getQueueItemCount();

			// Any count of zero or less matches; another empty-queue update calls killFfmpeg again
			// and re-arms the flag.
			if (queueLength <= 0) {
				// kill ffmpeg once the cast queue is empty
				VLCApplication.getInstance().killFfmpeg();
				pendingSessionEnd = true;
			}
		} catch (Throwable t) {
			// no session or status yet
		}
	}

	@Override
	public void onPreloadStatusUpdated() {
	    // unused
	}

	@Override
	public void onSendingRemoteMediaRequest() {
		// unused
	}
	
	@Override
	public void onAdBreakStatusUpdated() {
	
	}
}
