// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.nativead.MediaView): the media slot of a
// native ad view (the stand-in's ads carry no media, so it stays empty).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Has no setMediaContent, unlike the real view.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
