/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here):
 * a control bound to the session's player by a UIMediaController.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class UIController {

    private RemoteMediaClient remoteMediaClient;

    protected RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public void onSessionConnected(CastSession castSession) {
        remoteMediaClient = castSession.getRemoteMediaClient();
    }

    public void onSessionEnded() {
        remoteMediaClient = null;
    }

    public void onMediaStatusUpdated() {
    }

    public void onSendingRemoteMediaRequest() {
    }
}
