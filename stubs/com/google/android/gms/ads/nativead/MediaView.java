/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: see stubs/ in README.md. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing is fetched or played: a plain dark area stands for the creative. */
    public void setMediaContent(MediaContent mediaContent) {
        setBackgroundColor(Color.DKGRAY);
    }
}
