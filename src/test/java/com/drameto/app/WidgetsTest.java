/*
 * Robolectric tests of the app's widgets. AspectRatioImageView is built from attribute sets around
 * a 200x100 drawable and measured under each flag and with an anchor. ColumnGridLayoutManager's
 * column count is read back from a 1000px wide RecyclerView under two themes. A
 * CustomCheckboxPreference's bound title is checked for wrapping. The window-attached cases idle
 * the main looper so that layout runs before any size is read.
 */
package com.drameto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * With a null anchor, widthRatio is ignored. The drawable's 200x100 size gives the 2:1 ratio
     * that every expected size derives from.
     */
    private AspectRatioImageView imageView(String flags, String anchor, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        if (anchor != null) {
            builder.addAttribute(R.attr.aspectRatioAnchor, anchor).addAttribute(R.attr.aspectWidthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so a result that differs from the requested size comes from the
     * view's own measuring.
     */
    private static int[] measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewScalesToItsDrawableUnderEachFlag() {
        // Flag 1 keeps width 400 and gets 400/2 = 200. Flag 2 keeps height 300 and gets 300*2 =
        // 600. Flag 3 at 400x150 fits the ratio inside, giving 300x150.
        assertEquals("width", "400x200", size(measure(imageView("1", null, null), 400, 300)));
        assertEquals("height", "600x300", size(measure(imageView("2", null, null), 400, 300)));
        assertEquals("both", "300x150", size(measure(imageView("3", null, null), 400, 150)));
        assertEquals("none", "400x300", size(measure(imageView("0", null, null), 400, 300)));
    }

    @Test
    public void aspectRatioImageViewIsHeldByItsAnchor() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout anchor = new FrameLayout(context);
        anchor.setId(android.R.id.list);
        anchor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        AspectRatioImageView view = imageView("1", "@android:id/list", "0.5");
        anchor.addView(view);
        // The expected height of 75, rather than the 200 the drawable alone gives at width 400,
        // shows that the anchor and the 0.5 ratio were used.
        assertEquals("400x75", size(measure(view, 400, 300)));

        // An anchor that is not among its parents: the walk ends at the window and keeps the view's own ratio.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.addView(imageView("1", "@android:id/list", "0.5"), new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(root);
        // Idling runs the pending layout pass; until then getWidth and getHeight stay 0.
        shadowOf(Looper.getMainLooper()).idle();
        View shown = root.getChildAt(0);
        assertEquals("400x200", size(new int[] {shown.getWidth(), shown.getHeight()}));
    }

    private static String size(int[] size) {
        return size[0] + "x" + size[1];
    }

    /** The columns that a 1000px wide grid of the theme lays its rows out in. */
    private int showGrid(int theme, boolean reattach) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The style is applied only to a theme wrapped around the RecyclerView's context, so the
        // activity itself keeps its own theme.
        Resources.Theme themed = activity.getResources().newTheme();
        themed.applyStyle(theme, true);
        RecyclerView recycler = new RecyclerView(new ContextThemeWrapper(activity, themed), null);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(activity)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        LinearLayout root = new LinearLayout(activity);
        root.addView(recycler, new LinearLayout.LayoutParams(1000, 500));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing and re-adding the view detaches and reattaches it, and the second idle lets the
        // new layout run.
        if (reattach) {
            root.removeView(recycler);
            root.addView(recycler, new LinearLayout.LayoutParams(1000, 500));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One item means the first child spans one column, so the width divides back into a count:
        // a 500px child gives 2.
        return 1000 / recycler.getChildAt(0).getWidth();
    }

    @Test
    public void columnGridPicksSpansFromWidthOnAdaptiveTheme() {
        // 360dp reference width over 2 spans = 180px columns; 1000px fits six such columns best.
        assertEquals(6, showGrid(R.style.AppTheme, false));
        // Attached again, it computes afresh from the spans asked for, not from the last result.
        assertEquals(6, showGrid(R.style.AppTheme, true));
    }

    @Test
    public void columnGridKeepsSpansOtherwise() {
        // Under the platform theme, the two requested spans are expected to stay, making each
        // child 1000/2 = 500px wide.
        assertEquals(2, showGrid(android.R.style.Theme_Material_Light, false));
    }

    @Test
    public void customCheckboxTitleIsNotSingleLineOnceBound() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to wrap");
        // A null convertView makes getView create a new view and bind the preference to it.
        View view = preference.getView(null, new FrameLayout(context));
        TextView title = view.findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
