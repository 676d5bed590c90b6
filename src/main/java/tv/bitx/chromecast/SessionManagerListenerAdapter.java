/*
 * Implements every SessionManagerListener callback by only writing a debug log line, so a subclass
 * may override just the callbacks it acts on and keep the logging for the rest.
 */
package tv.bitx.chromecast;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import tv.bitx.util.BitXLog;

public class SessionManagerListenerAdapter implements SessionManagerListener<CastSession> {
    /**
     * Protected, so subclasses can log under the same tag.
     */
    protected static final String LISTENER_TAG = "session-listener";

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        BitXLog.d(LISTENER_TAG, "Cast session started: " + sessionId);
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        // The int error is turned into its readable Cast status name before logging.
        BitXLog.d(LISTENER_TAG, "Cast session start failed: " + CastStatusCodes.getStatusCodeString(error));
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        // The suffix is added only when the session resumes from a suspended state.
        BitXLog.d(LISTENER_TAG, "Cast session resumed" + (wasSuspended ? " from suspended state" : ""));
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        BitXLog.d(LISTENER_TAG, "Cast session resume failed: " + CastStatusCodes.getStatusCodeString(error));

    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        BitXLog.d(LISTENER_TAG, "Cast session ended: " + CastStatusCodes.getStatusCodeString(error));
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        // The suspend reason is logged through the same status code lookup as the error codes.
        BitXLog.d(LISTENER_TAG, "Cast session suspended: " + CastStatusCodes.getStatusCodeString(reason));
    }

    @Override
    public void onSessionStarting(CastSession session) {
        BitXLog.d(LISTENER_TAG, "Cast session starting");
    }

    @Override
    public void onSessionEnding(CastSession session) {
        BitXLog.d(LISTENER_TAG, "Cast session ending");
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        // The session ID passed here is not logged, unlike in onSessionStarted.
        BitXLog.d(LISTENER_TAG, "Cast session resuming");
    }
}
