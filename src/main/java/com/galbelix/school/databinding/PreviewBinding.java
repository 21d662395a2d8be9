/* What view binding generates for res/layout/preview.xml (no Gradle here to generate it). */
package com.galbelix.school.databinding;

import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import com.galbelix.school.R;

public final class PreviewBinding {
    private final FrameLayout rootView;

    public final TextView backButton;
    public final FrameLayout background;
    public final CheckBox checkBox;
    public final TextView finishText;
    public final TextView indexText;
    public final RelativeLayout relativelayoutFooter;
    public final RelativeLayout topBar;
    public final ViewPager2 viewPager;

    /**
     * Views are found once by id below the root; an id absent from the layout leaves its field
     * null.
     */
    private PreviewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        // background is not looked up: it is the root FrameLayout itself, so anything set on it
        // applies to the whole preview.
        this.background = rootView;
        this.checkBox = rootView.findViewById(R.id.check_box);
        this.finishText = rootView.findViewById(R.id.finish_text);
        this.indexText = rootView.findViewById(R.id.index_text);
        this.relativelayoutFooter = rootView.findViewById(R.id.relativelayout_footer);
        this.topBar = rootView.findViewById(R.id.top_bar);
        this.viewPager = rootView.findViewById(R.id.view_pager);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and attaches nothing, so getRoot() must be handed to the activity
     * before anything shows; a root that is not a FrameLayout makes the cast throw.
     */
    public static PreviewBinding inflate(LayoutInflater inflater) {
        return new PreviewBinding((FrameLayout) inflater.inflate(R.layout.preview, null, false));
    }
}
