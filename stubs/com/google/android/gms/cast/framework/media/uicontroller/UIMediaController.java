/*
 * Stand-in for the Cast SDK (a Cast device and its Google Play services host, not rebuilt here):
 * binds controls to the current session's player and tells them of its changes.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import android.view.View;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's class is built with an Activity and follows the session manager itself; this stub
 * follows only sessions passed to setSession.
 */
public class UIMediaController {

    private final List<UIController> controllers = new ArrayList<>();
    private CastSession session;

    private final RemoteMediaClient.Listener listener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            for (UIController controller : controllers) {
                controller.onMediaStatusUpdated();
            }
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            for (UIController controller : controllers) {
                controller.onSendingRemoteMediaRequest();
            }
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    };

    /** Follows this session's player; null when there is none. */
    public void setSession(CastSession castSession) {
        if (session != null && session.getRemoteMediaClient() != null) {
            session.getRemoteMediaClient().removeListener(listener);
        }
        session = castSession != null && castSession.isConnected() ? castSession : null;
        for (UIController controller : controllers) {
            if (session != null) {
                controller.onSessionConnected(session);
            } else {
                controller.onSessionEnded();
            }
        }
        if (session != null) {
            session.getRemoteMediaClient().addListener(listener);
        }
    }

    /**
     * The view is ignored here, while the SDK keeps each controller with its view.
     */
    public void bindViewToUIController(View view, UIController controller) {
        controllers.add(controller);
        if (session != null) {
            controller.onSessionConnected(session);
        }
    }
}
