/*
 * Dagger binding for NotificationService. attach looks up the FFmpeg binding, getDependencies
 * reports it as a members dependency, and injectMembers copies its value into the service's ffmpeg
 * field. get builds a service with the no-argument constructor and then injects it. attach must
 * run first, or the ffmpeg binding is still null.
 */
package tv.bitx.chromecast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NotificationService$$InjectAdapter extends Binding<NotificationService> implements MembersInjector<NotificationService>, Provider<NotificationService> {
  private Binding<FFmpeg> ffmpeg;

  public NotificationService$$InjectAdapter() {
    // Registers the provide key and the members key for the class; false marks the binding as not
    // a singleton, so each get() builds a new instance.
    super("tv.bitx.chromecast.NotificationService", "members/tv.bitx.chromecast.NotificationService", false, NotificationService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    ffmpeg = (Binding<FFmpeg>) linker.requestBinding("com.github.hiteshsondhi88.libffmpeg.FFmpeg", NotificationService.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependencies for an object graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(ffmpeg);
  }

  @Override
  public NotificationService get() {
    NotificationService result = new NotificationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NotificationService object) {
    // Reads the value from the linked binding on every call, so each injected service receives
    // whatever that binding provides at that moment.
    object.ffmpeg = ffmpeg.get();
  }

}
