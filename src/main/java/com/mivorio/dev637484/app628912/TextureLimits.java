package com.mivorio.dev637484.app628912;

/**
 * The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {
  public static int maxBitmapWidth;
  public static int maxBitmapHeight;

  private TextureLimits() {
  }
}
