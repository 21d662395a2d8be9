/* What view binding generates for res/layout/activity_scan_qrcode.xml (no Gradle here to generate it). */
package com.galbelix.school.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.galbelix.school.R;
import com.journeyapps.barcodescanner.BarcodeView;

/**
 * Gathers the scan screen's views once at inflation, so callers use fields instead of repeated
 * lookups.
 */
public final class ActivityScanQrcodeBinding {
    private final FrameLayout rootView;

    public final BarcodeView barcodeView;
    public final TextView btnBack;
    public final TextView btnGallery;
    public final ImageView imageviewLine;
    public final FrameLayout scanArea;

    /**
     * Lookups search the whole subtree of the root FrameLayout, and a missing id yields null
     * rather than an error.
     */
    private ActivityScanQrcodeBinding(FrameLayout rootView) {
        this.rootView = rootView;
        this.barcodeView = rootView.findViewById(R.id.barcode_view);
        this.btnBack = rootView.findViewById(R.id.btn_back);
        this.btnGallery = rootView.findViewById(R.id.btn_gallery);
        this.imageviewLine = rootView.findViewById(R.id.imageview_line);
        this.scanArea = rootView.findViewById(R.id.scan_area);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is passed and nothing is attached, so getRoot() has to be given to the activity
     * before the scanner view shows; a root that is not a FrameLayout fails the cast.
     */
    public static ActivityScanQrcodeBinding inflate(LayoutInflater inflater) {
        return new ActivityScanQrcodeBinding((FrameLayout) inflater.inflate(R.layout.activity_scan_qrcode, null, false));
    }
}
