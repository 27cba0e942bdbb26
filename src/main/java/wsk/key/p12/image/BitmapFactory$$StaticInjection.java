package wsk.key.p12.image;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import wsk.key.p12.utils.DeviceUtils;

/**
 * A binding for {@code BitmapFactory}'s static or injected members.
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
  /**
   * Covers only the static _deviceUtils field, which is shared by every BitmapFactory.
   */
  private Binding<DeviceUtils> _deviceUtils;

  /**
   * Used internally to link bindings/providers together at run time
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("wsk.key.p12.utils.DeviceUtils", BitmapFactory.class, getClass().getClassLoader());
  }

  /**
   * Injects any static fields annotated with {@code @Inject}
   */
  @Override
  public void inject() {
    // Until this runs the static field is null; MAX_BITMAP_SIZE does not depend on it.
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }

}
