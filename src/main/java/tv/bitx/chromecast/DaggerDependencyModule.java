/*
 * Dagger 1 module that injects NotificationService and gives it an FFmpeg made from the context
 * passed in.
 */
package tv.bitx.chromecast;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Gives NotificationService its ffmpeg.
 */
@Module(injects = NotificationService.class)
public class DaggerDependencyModule {

    private final Context context;

    public DaggerDependencyModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    FFmpeg provideFFmpeg() {
        return FFmpeg.getInstance(context);
    }
}
