/*
 * An Android ImageView that sizes itself to the proportions of its drawable's intrinsic width and
 * height. The constructor reads ratio flags, width and height multipliers and an ancestor id from
 * styled attributes. onMeasure may first shrink the available content area to a fraction of that
 * ancestor's size. It then sets an exact width, height or both from the drawable. Without a
 * drawable, or when the needed intrinsic size is not positive, it falls back to ImageView's own
 * measuring.
 */
package com.drameto.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView capable of scaling to meet specified or inherent width-to-height aspect ratios.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean useWidthRatio;
  private final boolean useHeightRatio;
  private final double widthRatio;
  private final double heightRatio;
  private final int ratioAnchorId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
    // Attribute indices: 0 = ratio flags, 1 = height ratio, 2 = anchor id, 3 = width ratio.
    useWidthRatio = (a.getInt(0, 0) & 1) == 1;
    // Bit 1 enables the width branch and bit 2 the height branch; a flag value of 3 sets both.
    useHeightRatio = (a.getInt(0, 0) & 2) == 2;
    // -1 means no anchor, so onMeasure skips the ancestor search.
    ratioAnchorId = a.getResourceId(2, -1);
    // Both multipliers default to 1, and with both at 1 the anchor search is skipped even when an
    // anchor id is set.
    widthRatio = a.getFloat(3, 1);
    heightRatio = a.getFloat(1, 1);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Content area available inside the padding, before any anchor limit is applied.
    double constrainedWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double constrainedHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

    if (ratioAnchorId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      // Climbs the parent chain until a matching id is found or the parent is no longer a View.
      for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
        View v = (View) p;
        if (v.getId() == ratioAnchorId) {
          ViewGroup.LayoutParams lp = v.getLayoutParams();
          if (lp != null) {
            double anchorConstrainedWidth;
            // A fixed layout size wins, while MATCH_PARENT and WRAP_CONTENT are negative and fall
            // back to the measured size. For example, a 400 px anchor with widthRatio 0.5 and 20
            // px of padding gives 180.
            if (lp.width > 0) {
              anchorConstrainedWidth = lp.width * widthRatio - horizontalPadding;
            } else {
              anchorConstrainedWidth = v.getMeasuredWidth() * widthRatio - horizontalPadding;
            }
            double anchorConstrainedHeight;
            if (lp.height > 0) {
              anchorConstrainedHeight = lp.height * heightRatio - verticalPadding;
            } else {
              anchorConstrainedHeight = v.getMeasuredHeight() * heightRatio - verticalPadding;
            }
            // An anchor limit only tightens the constraint, and a non-positive limit is ignored.
            if (anchorConstrainedWidth > 0 && constrainedWidth > anchorConstrainedWidth) {
              constrainedWidth = anchorConstrainedWidth;
            }
            if (anchorConstrainedHeight > 0 && constrainedHeight > anchorConstrainedHeight) {
              constrainedHeight = anchorConstrainedHeight;
            }
          }
          // Only the nearest matching ancestor is used.
          break;
        }
      }
    }

    Drawable d = getDrawable();
    if (d == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (useWidthRatio && useHeightRatio) {
      double aspectRatioWidth = d.getIntrinsicWidth();
      double aspectRatioHeight = d.getIntrinsicHeight();
      if (aspectRatioWidth > 0 && aspectRatioHeight > 0) {
        double widthRatio = Math.abs(constrainedWidth / aspectRatioWidth);
        double heightRatio = Math.abs(constrainedHeight / aspectRatioHeight);
        // The smaller scale keeps the image inside both limits. For example, 300x400 available and
        // a 100x50 drawable give scales 3 and 8, so the result is 300x150.
        double actualScaleRatio = Math.min(widthRatio, heightRatio);
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        int scaledWidth = (int) (aspectRatioWidth * actualScaleRatio + 0.5);
        int scaledHeight = (int) (aspectRatioHeight * actualScaleRatio + 0.5);
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY));
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (useWidthRatio) {
      double intrinsicWidth = d.getIntrinsicWidth();
      if (intrinsicWidth > 0) {
        // Height follows the width proportionally, and the width spec is passed on unchanged. For
        // example, 200 wide with a 100x50 drawable gives a height of 100.
        int scaledHeight = (int) (constrainedWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight + verticalPadding, MeasureSpec.EXACTLY));
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (useHeightRatio) {
      double intrinsicHeight = d.getIntrinsicHeight();
      if (intrinsicHeight > 0) {
        // Mirrors the width case, with the height driving the width.
        int scaledWidth = (int) (constrainedHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5);
        super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}
