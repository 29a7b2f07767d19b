package com.mivorio.dev637484.app628912;

/**
 * The attribute sets of the app's custom views (declared in res/values/attrs.xml).
 */
public final class ViewAttributes {
  private ViewAttributes() {
  }

  public static final class Styleable {
    /** arFit (0), arParentView (1), arRatioX (2), arRatioY (3), as AspectRatioImageView reads them. */
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
