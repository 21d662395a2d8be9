/* What view binding generates for res/layout/activity_gallery.xml (no Gradle here to generate it). */
package com.galbelix.school.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.galbelix.school.R;

public final class ActivityGalleryBinding {
    private final LinearLayout rootView;

    public final TextView buttonBack;
    public final RecyclerView recyclerview;
    public final TextView textviewComplete;

    /**
     * Each view is looked up once by id in the inflated tree; an id the layout lacks leaves its
     * field null instead of failing here.
     */
    private ActivityGalleryBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.buttonBack = rootView.findViewById(R.id.button_back);
        this.recyclerview = rootView.findViewById(R.id.recyclerview);
        this.textviewComplete = rootView.findViewById(R.id.textview_complete);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the caller must attach getRoot() itself; a root that is not a
     * LinearLayout makes the cast throw.
     */
    public static ActivityGalleryBinding inflate(LayoutInflater inflater) {
        return new ActivityGalleryBinding((LinearLayout) inflater.inflate(R.layout.activity_gallery, null, false));
    }
}
