/*
 * Stand-in for android.support.v7.preference.CheckBoxPreference: the framework's CheckBoxPreference,
 * whose bound view is handed to the library's bind hook onBindViewHolder(PreferenceViewHolder).
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub extends the framework's CheckBoxPreference, unlike the support library's version,
 * which builds on the support TwoStatePreference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * Empty in this stub, unlike the library's onBindViewHolder, which binds the checkbox and
     * summary itself.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
