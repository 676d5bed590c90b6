package tv.bitx.chromecast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * Dagger's adapter of DaggerDependencyModule, in the form its code generator gives (Dagger 1 loads
 * a module only through one): NotificationService is injected, and FFmpeg is provided once.
 */
public final class DaggerDependencyModule$$ModuleAdapter extends ModuleAdapter<DaggerDependencyModule> {
  private static final String[] INJECTS = {"members/tv.bitx.chromecast.NotificationService"};
  private static final Class<?>[] STATIC_INJECTIONS = {};
  private static final Class<?>[] INCLUDES = {};

  public DaggerDependencyModule$$ModuleAdapter() {
    super(DaggerDependencyModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override
  public void getBindings(BindingsGroup bindings, DaggerDependencyModule module) {
    bindings.contributeProvidesBinding("com.github.hiteshsondhi88.libffmpeg.FFmpeg", new ProvideFFmpegProvidesAdapter(module));
  }

  /** Provides the one FFmpeg through DaggerDependencyModule.provideFFmpeg(). */
  public static final class ProvideFFmpegProvidesAdapter extends ProvidesBinding<FFmpeg> implements Provider<FFmpeg> {
    private final DaggerDependencyModule module;

    public ProvideFFmpegProvidesAdapter(DaggerDependencyModule module) {
      super("com.github.hiteshsondhi88.libffmpeg.FFmpeg", true, "tv.bitx.chromecast.DaggerDependencyModule", "provideFFmpeg");
      this.module = module;
      setLibrary(false);
    }

    @Override
    public FFmpeg get() {
      return module.provideFFmpeg();
    }
  }
}
