package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that resizes itself to honor width/height ratios to a reference view.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean fitWidth;
  private final boolean fitHeight;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // arFit is a bit flag: 1 fits width, 2 fits height, 3 fits both.
    fitWidth = (a.getInt(R.styleable.AspectRatioImageView_arFit, 0) & 1) == 1;
    fitHeight = (a.getInt(R.styleable.AspectRatioImageView_arFit, 0) & 2) == 2;
    // With no reference view ID, the ancestor sizing below is skipped.
    parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_arParentView, View.NO_ID);
    // Ratios default to 1; ancestor sizing only applies if at least one ratio differs from 1.
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arRatioX, 1f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arRatioY, 1f);

    // The values are copied into fields first, so the TypedArray can be recycled right away.
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get the view dimensions and their MeasureSpecs.
    int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
    int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

    // Determine how much padding will "eat up".
    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();

    // Set the dimensions of this view.
    double width_d = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double height_d = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // Check the view ratios.
    if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View parentView = (View) this.getParent();
      while (parentView != null) {

        // Find the parent view.
        if (parentView.getId() == parentViewId) {

          // Found parent.
          // Use the parents LayoutParams, if defined.
          ViewGroup.LayoutParams lp = parentView.getLayoutParams();
          if (lp != null) {

            // LayoutParams are defined.
            // Calculate the new width and height values.
            double width_d2;
            // Only a positive width is a pixel size; MATCH_PARENT and WRAP_CONTENT are negative
            // and fall back to the measured width. Example: width 600, ratio 0.5, padding 20 gives
            // 280.
            if (lp.width > 0) {
              // LayoutParams width is defined in Pixels.
              width_d2 = (lp.width * widthRatio) - hPadding;
            } else {
              // Use parents Measured Width.
              width_d2 = (parentView.getMeasuredWidth() * widthRatio) - hPadding;
            }

            double height_d2;
            if (lp.height > 0) {
              // LayoutParams height is defined in Pixels.
              height_d2 = (lp.height * heightRatio) - vPadding;
            } else {
              // Use parents Measured Height.
              height_d2 = (parentView.getMeasuredHeight() * heightRatio) - vPadding;
            }

            // Use the new height if it is smaller than the current one.
            if (height_d2 > 0 && height_d > height_d2) {
              height_d = height_d2;
            }

            // Use the new width if it is smaller than the current one.
            if (width_d2 > 0 && width_d > width_d2) {
              width_d = width_d2;
            }
          }
          // Stops at the first matching ancestor, even if it has no LayoutParams.
          break;

        } else {
          // Process the next Parent.
          final ViewParent viewParent = parentView.getParent();
          if (viewParent instanceof View) {
            parentView = (View) viewParent;
          } else {
            parentView = null;
          }
        }
      }
    }

    // Set the dimensions of the view.
    final Drawable d = getDrawable();
    if (d != null) {
      if (fitWidth && fitHeight) {
        // Resample on both width and height.

        // Resample as appropriate.
        final double intrinsicWidth_d = d.getIntrinsicWidth();
        final double intrinsicHeight_d = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so scaling is not possible.
        if (intrinsicWidth_d <= 0 || intrinsicHeight_d <= 0) {
          // Bogus drawable size. Do normal onMeasure() and return.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        final double widthRatio = width_d / intrinsicWidth_d;
        final double heightRatio = height_d / intrinsicHeight_d;

        // Calculate scaling factor ratio.
        final double scale = Math.min(Math.abs(widthRatio), Math.abs(heightRatio));

        // Set view dimensions.
        int width_i = ((int) ((scale * intrinsicWidth_d) + 0.5)) + hPadding;
        int height_i = ((int) ((scale * intrinsicHeight_d) + 0.5)) + vPadding;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width_i, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height_i, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (fitWidth) {
        // Resample on width only.

        // Resample as appropriate.
        final double intrinsicWidth_d = d.getIntrinsicWidth();
        if (intrinsicWidth_d <= 0) {
          // Bogus drawable size. Do normal onMeasure() and return.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        // Resample Height from width.
        height_d = (width_d * d.getIntrinsicHeight()) / intrinsicWidth_d;

        // Set view dimensions.
        int height_i = ((int) (height_d + 0.5)) + vPadding;

        // Preserve width, adjust height using padding.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height_i, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (fitHeight) {
        // Resample on height only.

        // Resample as appropriate.
        final double intrinsicHeight_d = d.getIntrinsicHeight();
        if (intrinsicHeight_d <= 0) {
          // Bogus drawable size. Do normal onMeasure() and return.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        // Resample Width from height.
        width_d = (height_d * d.getIntrinsicWidth()) / intrinsicHeight_d;

        // Set view dimensions.
        int width_i = ((int) (width_d + 0.5)) + hPadding;

        // Preserve height, adjust width using padding.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width_i, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // No resampling of drawable. Do normal onMeasure() and return.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // Bogus drawable. Do normal onMeasure() and return.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
  }
}
