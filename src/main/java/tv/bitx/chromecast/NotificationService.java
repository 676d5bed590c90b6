/*
 * Bound Android service that drives the FFmpeg library for one activity. It probes files for
 * duration and codecs, transcodes a movie into segments plus a playlist in the FFmpeg files
 * directory, and reports progress to the activity as numbered Handler messages. Clients bind, take
 * the instance from LocalBinder, call setActivity, and then call createHlsPlaylist or
 * checkX264Codec; callbacks read mActivityReference without a null check, so setActivity must come
 * first. A stored flag is set when a transcode starts and cleared by killFfmpeg, which lets the
 * next service start detect a process that died mid-transcode. Unbinding or destroying the service
 * kills FFmpeg and deletes the .mp4 segments.
 */
package tv.bitx.chromecast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.Pair;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.cast.framework.CastContext;

import dagger.ObjectGraph;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.videolan.vlc.VLCApplication;

import tv.bitx.util.BitXLog;

public class NotificationService extends Service {

    /**
     * Created in acquireWakeLock and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    @Inject
    FFmpeg ffmpeg;

    /**
     * Set once the first speed verdict (message 1 or 2) or the finish message has been sent for a
     * transcode. It is reset by setActivity and createHlsPlaylist.
     */
    private boolean progressReported = false;
    /**
     * Set when the verdict found fewer than 24 fps, which turns on the remaining-time messages. It
     * is cleared once the estimate falls below zero.
     */
    private boolean slowTranscode = false;
    /**
     * Matched by substring against FFmpeg's Video: and Audio: lines; any hit marks that stream
     * playable, so for example "Audio: aac (LC)" matches aac.
     */
    private static final String[] videoCodecs = {"h264", "vp8"};
    private static final String[] audioCodecs = {"aac", "he-aac", "lc-aac", "mp3", "vorbis", "wav", "lpcm", "flac"};
    /**
     * Written by the probe callbacks and read by the waiting thread in checkX264Codec after the
     * mPauseLock handoff.
     */
    private boolean videoPlayable = false;
    private boolean audioPlayable = false;
    /**
     * Set to true by createHlsPlaylist, and cleared only when a codec check finds both streams
     * playable.
     */
    public boolean isStreaming = false;

    /**
     * Whole seconds parsed from the latest time= line of transcode output; reset to 0 at each
     * transcode start.
     */
    public int mTranscodedTime;

    /**
     * Listener for obtaining video duration
     */
    public interface DurationFromFFMpegListener {
        /**
         * Duration.
         * @param duration including milliseconds
         */
        void onFinish(long duration);
    }

    /**
     * Filled from a Duration line by either a probe or a transcode. Fractions of a second are
     * dropped, so it is always whole seconds times 1000.
     */
    public long videoDurationToDisplay; // value in milliseconds
    /**
     * The remaining-time estimate reads this in milliseconds and divides it by 1000. This class
     * never assigns it.
     */
    public long videoDuration;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same LocalBinder on every bind.
        return binder;
    }

    /**
     * Gives clients in the same process a direct reference to the service, so they can call its
     * public methods.
     */
    public class LocalBinder extends Binder {
        public NotificationService getServerInstance() {
            return NotificationService.this;
        }
    }

    IBinder binder = new LocalBinder();

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called later. FFmpeg is killed, its segments are
        // deleted and the service stops as soon as the binding ends.
        super.onUnbind(intent);
        BitXLog.d("NotificationService", "onUnbind called");
        killFfmpeg();
        stopSelf();
        return false;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long start = System.currentTimeMillis();

        BitXLog.d("NotificationService", "onStartCommand");

        // createHlsPlaylist sets normalStart to 1 and a normal end of the transcoding (killFfmpeg)
        // sets it back to 0, so 1 here means the process died while transcoding. This start then
        // resets the flag to 0 and exits the whole process. commit() writes synchronously, so the
        // reset is stored before exit.
        if (getNormalStart() == 1) {
            saveNormalStart(0);
            stopSelf();
            // Kill entire app
            Runtime.getRuntime().exit(1);
        }


        // Injection fills ffmpeg, so it must come before loadFfmpegBinary and any FFmpeg call.
        ObjectGraph objectGraph = ObjectGraph.create(new DaggerDependencyModule(this));
        /* Inject our members */
        objectGraph.inject(this);

        loadFfmpegBinary();

        acquireWakeLock();

        // A fresh lock object is made on each start, and infoPending is reset so no codec check
        // appears pending.
        mPauseLock = new Object();
        infoPending = false;

        BitXLog.d("###", "NotificationService onStartCommand " + String.valueOf(System.currentTimeMillis() - start));


        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }


    @Override
    public void onCreate() {
        long start = System.currentTimeMillis();
        BitXLog.d("NotificationService", "onCreate Notification Service");

        // onCreate runs before onStartCommand, and is the only one of the two that runs when the
        // service is merely bound. So it repeats the crash check and setup here, and
        // acquireWakeLock releases the earlier lock on the second run.
        if (getNormalStart() == 1) {
            saveNormalStart(0);
            stopSelf();
            // Kill entire app
            Runtime.getRuntime().exit(1);
        }
        ObjectGraph objectGraph = ObjectGraph.create(new DaggerDependencyModule(this));
        /* Inject our members */
        objectGraph.inject(this);

        loadFfmpegBinary();

        acquireWakeLock();

        mPauseLock = new Object();
        infoPending = false;
        BitXLog.d("###", "NotificationService onCreate " + String.valueOf(System.currentTimeMillis() - start));

    }

    /**
     * Checks if video is playable after transcoding, sends message to activity on result.
     */
    public void checkX264Codec(File videoFile) {
        String command = FfmpegCommands.getInformationCommand(videoFile);
        // The flag must be set before the thread starts. Otherwise the thread could see false,
        // skip the wait and report results before the probe runs.
        infoPending = true;

        new Thread() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    while (infoPending) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs only after runCodecProbe's onFinish, or its already-running path, has
                    // cleared infoPending. Message 5 is sent when both streams matched a listed
                    // codec, and 6 otherwise.
                    FfmpegActivity activity = mActivityReference.get();
                    if (activity != null && !activity.isFinishing()) {

                        if (videoPlayable && audioPlayable) { // send OK to Activity
                            isStreaming = false;
                            Message msg = Message.obtain();
                            msg.setTarget(activity.mHandler);
                            msg.what = 5;
                            msg.sendToTarget();
                        } else { // send FAIL to Activity
                            Message msgOut = Message.obtain();
                            msgOut.setTarget(activity.mHandler);
                            msgOut.what = 6;
                            msgOut.sendToTarget();
                        }
                    }
                }
            }
        }.start();
        runCodecProbe(command);
    }


    public void obtainDurationFromFFMpeg(File fromFile, final DurationFromFFMpegListener listener) {
        // The callbacks may run on another thread, so the parsed duration is kept in an
        // AtomicLong.
        final AtomicLong duration = new AtomicLong(0L);
        String command = FfmpegCommands.getInformationCommand(fromFile);
        try {
            ffmpeg.execute(command.split("\t"), new EmptyResponseHandler() {
                @Override
                public void onProgress(String message) {
                    BitXLog.d("NotificationService", message);
                    if (message.contains("Duration: ")) {
                        // For example, "Duration: 01:02:03.40" gives 3723 seconds, which is stored
                        // as 3723000 ms.
                        long seconds = parseDurationSeconds(message, "Duration: ");
                        duration.set(1000L * seconds);
                    }
                }

                @Override
                public void onFinish() {
                    // When no Duration line was seen, the listener receives 0. If execute throws,
                    // the listener is never called.
                    if (listener != null) {
                        listener.onFinish(duration.get());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTranscodedTime() {
        return mTranscodedTime;
    }

    /**
     * Guarded by mPauseLock: true while a codec probe is outstanding, and cleared together with a
     * notifyAll when the probe ends.
     */
    private boolean infoPending;
    public Object mPauseLock;

    /**
     * Runs an information command and records whether the video and audio codecs are in the
     * playable lists. Its onFinish releases the thread started by checkX264Codec.
     */
    private void runCodecProbe(String command) {
        String[] outputCommand = command.split("\t");
        try {
            ffmpeg.execute(outputCommand, new EmptyResponseHandler() {

                @Override
                public void onStart() {
                    // The playable flags are cleared at probe start, so results from an earlier
                    // probe cannot carry over.
                    videoPlayable = false;
                    audioPlayable = false;
                    videoDurationToDisplay = 0;
                }

                @Override
                public void onFinish() {
                    synchronized (mPauseLock) {
                        infoPending = false;
                        mPauseLock.notifyAll();
                    }
                }

                @Override
                public void onProgress(String message) {
                    BitXLog.d("NotificationService", message);
                    if (message.contains("Duration: ")) {
                        long seconds = parseDurationSeconds(message, "Duration: ");
                        videoDurationToDisplay = 1000L * seconds;
                    }
                    if (message.contains("Video:")) {
                        BitXLog.d("NotificationService", "Video codec data: " + message);
                        for (String codec : videoCodecs) {
                            if (message.contains(codec)) {
                                videoPlayable = true;
                                BitXLog.d("NotificationService", "Video codec is " + codec + ", it's playable.");
                            }
                        }
                    }
                    if (message.contains("Audio:")) {
                        BitXLog.d("NotificationService", "Audio codec data: " + message);
                        for (String codec : audioCodecs) {
                            if (message.contains(codec)) {
                                audioPlayable = true;
                                BitXLog.d("NotificationService", "Audio codec is " + codec + ", it's playable.");
                            }
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // No probe runs, so the waiter in checkX264Codec is released with no codec found.
            synchronized (mPauseLock) {
                // Reporting both flags as false makes the waiting thread send message 6.
                videoPlayable = false;
                audioPlayable = false;
                infoPending = false;
                mPauseLock.notifyAll();
            }
        }
    }

    /**
     * Reads three digit groups after the last occurrence of marker, as hours, minutes and seconds,
     * and drops any fraction. For example, "Duration: 00:01:30.50, start" reads 00, 01 and 30,
     * giving 90. If the marker is absent, lastIndexOf returns -1, so the scan starts at
     * marker.length() - 1.
     */
    private static long parseDurationSeconds(String str, String marker) {
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int start = skipToDigit(str, str.lastIndexOf(marker) + marker.length());
        // If a group is empty, parseInt throws and that field stays 0. digits has already advanced,
        // so the next group is still found.
        Pair<String,Integer> digits = new Pair<>("", 0);
        try {
            digits = readDigits(str, start);
            hours = Integer.parseInt(digits.first);
        } catch (NumberFormatException ignore) {
        }
        int start2 = skipToDigit(str, digits.second);
        try {
            digits = readDigits(str, start2);
            minutes = Integer.parseInt(digits.first);
        } catch (NumberFormatException ignore) {
        }
        int start3 = skipToDigit(str, digits.second);
        try {
            digits = readDigits(str, start3);
            seconds = Integer.parseInt(digits.first);
        } catch (NumberFormatException ignore) {
        }
        return seconds + minutes * 60 + hours * 60 * 60;
    }

    /**
     * Returns the index of the first digit at or after from, or str.length() when there is none.
     */
    private static int skipToDigit(String str, int from) {
        int i = from;
        while (i < str.length()) {
            if (Character.isDigit(str.charAt(i)))
                return i;
            ++i;
        }
        return i;
    }

    /**
     * Collects consecutive digits starting at from. It returns them together with the index of the
     * first non-digit, or an empty string and from itself when str at from is not a digit.
     */
    private static Pair<String, Integer> readDigits(String str, int from) {
        StringBuilder sb = new StringBuilder(3);
        int i = from;
        while (i < str.length()) {
            if (Character.isDigit(str.charAt(i)))
                sb.append(str.charAt(i));
            else
                break;
            ++i;
        }
        return new Pair<>(sb.toString(), i);
    }

    /**
     * Starts the segmenting transcode and turns each FFmpeg output line into state updates and
     * Handler messages for the activity. Exceptions from execute, such as a command already
     * running, are only printed.
     */
    private void runTranscode(String command, final File outputFile) {
        BitXLog.d("NotificationService", "start : " + outputFile.getAbsolutePath());
        mTranscodedTime = 0;
        videoDurationToDisplay = 0;

        String[] outputCommand = command.split("\t");

        try {
            ffmpeg.execute(outputCommand, new EmptyResponseHandler() {

                int countdown = 5;
                int warmupFrames = 0;

                @Override
                public void onStart() {
                    BitXLog.d("NotificationService", "resolveTorrent() checkFFmpegCommon");
                }

                @Override
                public void onProgress(String message) {
                    // Target speed for the remaining-time estimate; the 24 fps check further down
                    // is separate from it.
                    long targetFps = 25;

                    if (message.contains("Duration: ")) {
                        long seconds = parseDurationSeconds(message, "Duration: ");
                        videoDurationToDisplay = 1000L * seconds;
                    }

                    if (message.contains("time=")) {
                        // For example, "time=00:02:05.12" sets mTranscodedTime to 125.
                        long seconds = parseDurationSeconds(message, "time=");
                        mTranscodedTime = (int) seconds;
                    }

                    if (message.contains("frame")) {
                        BitXLog.d("NotificationService", "progress checkFFmpegCommon : " + message);
                        if (countdown == 0 || warmupFrames < 30) {
                            warmupFrames++;
                            countdown = 5;
                        }
                        countdown--;
                    } else if (!message.contains("Past duration")) {
                        BitXLog.d("NotificationService", "progress checkFFmpegCommon : " + message);
                    }

                    FfmpegActivity activity = mActivityReference.get();
                    // Remaining-time estimate, active only once transcoding was found slower than
                    // the 25 fps target (targetFps).
                    if (slowTranscode && message.contains("time=")) {

                        // For a line like "fps= 20 q=28.0", lastIndexOf("fps") + 4 lands just
                        // after "fps=". A leading space is skipped, and the text runs up to the
                        // space before "q=", giving 20.
                        int fps_index = message.lastIndexOf("fps") + 4;

                        if (message.charAt(fps_index) == ' ')
                            fps_index++;
                        int q_index = message.lastIndexOf("q=") - 1;

                        try {

                            String fpsText = message.substring(fps_index, q_index);

                            float fps = Float.parseFloat(fpsText);

                            long totalVideoDuration = videoDuration / 1000;

                            // "time=HH:MM:SS" puts the hours at +5, the minutes at +8 and the
                            // seconds at +11 from "time". So "time=00:01:30" gives 30 seconds plus
                            // 1 minute, for a current duration of 90; the hours are ignored here.
                            int seconds_index = message.lastIndexOf("time") + 11;
                            String currentDuration_seconds = message.substring(seconds_index, seconds_index + 2);

                            int minutes_index = message.lastIndexOf("time") + 8;
                            String currentDuration_minutes = message.substring(minutes_index, minutes_index + 2);

                            long currentDuration = Integer.parseInt(currentDuration_seconds) + Integer.parseInt(currentDuration_minutes) * 60;

                            // For example, a 600000 ms video at 20 fps with 30 seconds done gives
                            // 600 × (25 − 20) / 20 − 30 = 120. That is sent as message 3 with text
                            // "00:02:00".
                            float remainingTime = (totalVideoDuration * (targetFps - fps) / fps) - currentDuration;

                            if (activity != null && !activity.isFinishing()) {

                                // A negative estimate sends message 4 and switches the estimate
                                // off for the rest of the run.
                                if (remainingTime < 0) {

                                    Message msg = Message.obtain();
                                    msg.setTarget(activity.mHandler);
                                    slowTranscode = false;
                                    msg.what = 4;
                                    msg.sendToTarget();

                                } else {
                                    Message msg = Message.obtain();
                                    msg.setTarget(activity.mHandler);
                                    msg.obj = formatTime((long) remainingTime);
                                    msg.what = 3;
                                    msg.sendToTarget();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the two-digit seconds field is compared, so "time=00:00:25" passes
                    // while "time=00:01:05" does not. The verdict is message 1 at 24 fps or more,
                    // or message 2 with slowTranscode set below that. If the activity is gone, no
                    // verdict is recorded, and a later line can still produce one.
                    if (!progressReported && message.contains("time=")) {

                        int seconds_index = message.lastIndexOf("time") + 11;
                        String currentDuration_seconds = message.substring(seconds_index, seconds_index + 2);

                        try {

                            if (Integer.parseInt(currentDuration_seconds) > 24) {

                                int fps_index = message.lastIndexOf("fps") + 4;
                                int q_index = message.lastIndexOf("q=") - 1;
                                String fpsText = message.substring(fps_index, q_index);
                                float rate = Float.parseFloat(fpsText);
                                if (activity != null && !activity.isFinishing()) {
                                    if (rate >= 24) {
                                        progressReported = true;
                                        Message msg = Message.obtain();
                                        msg.setTarget(activity.mHandler);
                                        msg.what = 1;
                                        msg.sendToTarget();

                                    } else {
                                        progressReported = true;
                                        slowTranscode = true;
                                        Message msg = Message.obtain();
                                        msg.setTarget(activity.mHandler);
                                        msg.what = 2;
                                        msg.sendToTarget();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Until a verdict is made, each time= line also sends message 0 with the
                        // current fps as text.
                        if (!slowTranscode) {

                            int fps_index = message.lastIndexOf("fps") + 4;
                            int q_index = message.lastIndexOf("q=") - 1;

                            try {

                                String fpsText = message.substring(fps_index, q_index);
                                float rate = Float.parseFloat(fpsText);

                                if (activity != null && !activity.isFinishing()) {
                                    Message msg = Message.obtain();
                                    msg.setTarget(activity.mHandler);
                                    msg.obj = "" + rate;
                                    msg.what = 0;
                                    msg.sendToTarget();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs on every output line: as soon as no Cast session is current, the
                    // running FFmpeg process is killed. Any failure while looking up the Cast
                    // context is ignored, and the transcode keeps going.
                    try {
                        CastContext castContext = CastContext.getSharedInstance(VLCApplication.getAppContext());
                        if (castContext.getSessionManager().getCurrentCastSession() == null) {
                            ffmpeg.killRunningProcesses();
                        }
                    } catch (Throwable t) {

                    }
                }

                @Override
                public void onFailure(String message) {
                    BitXLog.e("NotificationService", "onFailure checkFFmpegCommon : " + message);
                }

                @Override
                public void onSuccess(String message) {
                    BitXLog.d("NotificationService", "onSuccess checkFFmpegCommon : " + message);
                }

                @Override
                public void onFinish() {
                    BitXLog.d("NotificationService", "onFinish checkFFmpegCommon : " + outputFile.getAbsolutePath());
                    // When no verdict was ever made, for example with a short file, the finish
                    // still sends message 1, so the activity always gets one result.
                    if (!progressReported) {
                        progressReported = true;
                        FfmpegActivity activity = mActivityReference.get();
                        if (activity != null && !activity.isFinishing()) {
                            Message msg = Message.obtain();
                            msg.setTarget(activity.mHandler);
                            msg.what = 1;
                            msg.sendToTarget();
                        }
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        BitXLog.d("NotificationService", "onDestroy");
        // Kills FFmpeg and removes the segments before the wake lock is released. A release that
        // throws, for example when the lock is not held, is only printed.
        killFfmpeg();
        stopSelf();
        try {
            wakeLock.release();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * A weak reference, so the service does not keep a finished activity in memory. Callbacks send
     * to its mHandler only while the activity exists and is not finishing.
     */
    public WeakReference<FfmpegActivity> mActivityReference;

    public void setActivity(FfmpegActivity activity) {
        // Clears progressReported, so the newly attached activity gets its own speed verdict.
        progressReported = false;
        mActivityReference = new WeakReference<>(activity);
    }

    /**
     * Formats seconds as HH:MM:SS. For example, 3725 gives 5 seconds as "05", (3725 / 60) % 60 = 2
     * minutes as "02", and 3725 / 60 / 60 = 1 hour, prefixed with "0" to give "01". The result is
     * "01:02:05".
     */
    private String formatTime(long t) {
        String minutes;
        String seconds;
        String hours;

        long seconds_format = t % SEC;
        if (seconds_format < 10) {
            seconds = 0 + "" + seconds_format;
        } else {
            seconds = seconds_format + "";
        }

        long minutes_format = (t / SEC) % MIN;
        if (minutes_format < 10) {
            minutes = 0 + "" + minutes_format;
        } else {
            minutes = minutes_format + "";
        }
        long hours_format = (t / SEC / HOUR) % MIN;
        hours = "" + 0 + hours_format;

        return hours + ":" + minutes + ":" + seconds;
    }

    /**
     * All three divisors are 60, so the names only mark where each is used in formatTime.
     */
    private static final long SEC = 60;
    private static final long HOUR = 60;
    private static final long MIN = 60;

    /**
     * Stops running ffmpeg processes and deletes the mp4 segments.
     */
    public void killFfmpeg() {
        // Clearing the flag to 0 marks the transcode as ended normally for the next start check.
        // If killRunningProcesses throws, neither the flag reset nor the deletion runs.
        try {
            BitXLog.d("NotificationService", "Trying to kill ffmpeg process");
            ffmpeg.killRunningProcesses();
            saveNormalStart(0);
            deleteMp4Segments(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes every regular file in the FFmpeg files directory whose name ends in mp4, which
     * covers the transcode's segments. If listFiles returns null, the resulting exception is
     * caught and only logged.
     */
    public static void deleteMp4Segments(Context context) {
        BitXLog.d("NotificationService", "deleteMp4Segments start");
        try {
            File filesdir = FfmpegCommands.getFFmpegFilesDir(context);
            File[] files = filesdir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String name = files[i].getName();
                    if (name.endsWith("mp4")) {
                        files[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            BitXLog.d("NotificationService", "Error on deleting mp4 segment");
        }
    }


    public void createHlsPlaylist(File moviePath) {
        BitXLog.d("NotificationService", "HLS Playlist creation");
        // killFfmpeg resets this flag to 0; while it is 1 a new service start exits the process
        // (see onStartCommand).
        saveNormalStart(1);
        progressReported = false;
        slowTranscode = false;
        isStreaming = true;
        // The segments and list.m3u8 go to the same directory that deleteMp4Segments later cleans.
        String absolutePath = FfmpegCommands.getFFmpegFilesDir(getApplicationContext()).getAbsolutePath();

        File outputFile = new File(FfmpegCommands.getFFmpegFilesDir(getApplicationContext()), "list.m3u8");

        // Strips only the last extension, so "movie.part.mkv" becomes "movie.part". A name without
        // a dot is left unchanged.
        String filenameWithoutExtension = moviePath.getName().replaceFirst("[.][^.]+$", "");

        BitXLog.d("NotificationService", "Segment name without extension:" + filenameWithoutExtension);

        String absolutePathVideo = moviePath.getAbsolutePath();
        // Public name for clients built from the same stem, e.g. "movie.part_.m3u8", while FFmpeg
        // itself writes the playlist to list.m3u8.
        serverFileName = filenameWithoutExtension + "_.m3u8";
        runTranscode(FfmpegCommands.getCreateHlsPlaylistCommand(
                absolutePathVideo,
                outputFile,
                absolutePath,
                filenameWithoutExtension,
                0
        ), outputFile);
    }

    public String serverFileName;

    /**
     * Logs every callback; each anonymous subclass overrides only the callbacks it needs.
     */
    private static class EmptyResponseHandler implements FFmpegExecuteResponseHandler {
        /**
         * on Start
         */
        @Override
        public void onStart() {
            BitXLog.d("NotificationService", "FFmpegExecuteResponseHandlerStub onStart()");
        }

        /**
         * on Progress
         *
         * @param message Progress Message
         */
        @Override
        public void onProgress(String message) {
            BitXLog.d("NotificationService", "FFmpegExecuteResponseHandlerStub onProgress()");
        }

        /**
         * When finished
         */
        @Override
        public void onFinish() {
            BitXLog.d("NotificationService", "FFmpegExecuteResponseHandlerStub onFinish()");
        }

        /**
         * When Success
         *
         * @param message Success message
         */
        @Override
        public void onSuccess(String message) {
            BitXLog.d("NotificationService", "FFmpegExecuteResponseHandlerStub onSuccess()");
        }

        /**
         * When Failure
         *
         * @param message Failure message
         */
        @Override
        public void onFailure(String message) {
            BitXLog.d("NotificationService", "FFmpegExecuteResponseHandlerStub onFailure()");
        }


    }


    private void loadFfmpegBinary() {
        try {
            // If loading the binary fails, or the device is not supported, the service stops
            // itself.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    NotificationService.this.stopSelf();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            NotificationService.this.stopSelf();
        }
    }

    void saveNormalStart(int status) {
        // clear() removes every other key in this preference file before the status is written.
        // commit() writes synchronously, and MODE_MULTI_PROCESS lets another process of the app
        // read the value.
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("serviceStart", MODE_MULTI_PROCESS).edit();
        preferencesEditor.clear();
        preferencesEditor.putInt("normalStart", status);
        preferencesEditor.commit();
    }

    int getNormalStart() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("serviceStart", MODE_MULTI_PROCESS);
        // Returns 0 when the flag was never written, so a first start proceeds normally.
        return prefs.getInt("normalStart", 0);
    }


    /**
     * A partial wake lock keeps the CPU running with the screen off during transcoding. Each call
     * stores a new lock in the field, after releasing the one it held. The service also stops when
     * background data is disabled.
     */
    private void acquireWakeLock() {
        BitXLog.d("NotificationService", "handleIntent");

        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NotificationsService");
        wakeLock.acquire();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean backgroundData = cm.getBackgroundDataSetting();
        if (!backgroundData) {
            stopSelf();
        }
    }


}
