/*
 * Inflates a child-form layout into this LinearLayout and exposes its inner container through a
 * static field. A tap on the touch area shows a toast only when the form is not multi and the
 * container already holds one child; otherwise the tap does nothing.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;

public class ChildForm extends LinearLayout {
    private Context context;
    public static int ADD_CHILDFORM = 1000;
    /**
     * Static, so it holds the container of the most recently built ChildForm. Each click handler
     * reads the container of its own form.
     */
    public static LinearLayout container;
    public ChildForm(Context context, final boolean multi, final String formTypeId, final String qyescode) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.childform_layout, this, true);
        final LinearLayout ownContainer = (LinearLayout) findViewById(R.id.child_container);
        container = ownContainer;
        findViewById(R.id.toucher_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = ownContainer.getChildCount();
                // With multi false, a count of exactly 1 triggers the toast; a count of 0, or
                // multi true, leaves the tap with no effect.
                if (!multi && count == 1) {
                    Toast.makeText(context, context.getResources().getString(R.string.only_one_embedded_in_the_form), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Sets the shown text and also stores the same string as the view's tag, so it can be read
     * back from the tag.
     */
    public void setSpannerValue(String selected) {
        ((TextView) findViewById(R.id.value)).setText(selected);
        findViewById(R.id.value).setTag(selected);
    }

}
