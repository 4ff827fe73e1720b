/*
 * A checkbox preference that works like the support library's, except that its title can wrap over
 * several lines; the four constructors pass their arguments straight through, so it can be built
 * from XML with any style.
 */
package com.jalbevex.songs;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Runs after the base class has bound the row, so it changes the title view that was just
     * filled; the null check covers layouts that have no android.R.id.title view.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Allow the title to wrap onto several lines instead of truncating
        // to 1 line.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
