/* What view binding generates for res/layout/item_gallery.xml (no Gradle here to generate it). */
package com.galbelix.school.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.galbelix.school.R;

public final class ItemGalleryBinding {
    private final FrameLayout rootView;

    public final ImageView imageview;
    public final ImageView imageviewCheckbox;
    public final ImageView imageviewVideoPlay;

    /**
     * Each item's three views are found once here, when its root is inflated.
     */
    private ItemGalleryBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.imageview = rootView.findViewById(R.id.imageview);
        this.imageviewCheckbox = rootView.findViewById(R.id.imageview_checkbox);
        this.imageviewVideoPlay = rootView.findViewById(R.id.imageview_video_play);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * parent supplies the layout params during inflation but never the attachment; when
     * attachToParent is true the root is added by hand, and then parent must not be null or
     * addView throws.
     */
    public static ItemGalleryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The cast assumes item_gallery's root is a FrameLayout; any other root throws here.
        return new ItemGalleryBinding((FrameLayout) root);
    }
}
