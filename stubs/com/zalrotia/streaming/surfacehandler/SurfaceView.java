// Stand-in for the Zalrotia streaming library: only the members this project calls. It is
// inflated from XML, hence the standard view constructors.
package com.zalrotia.streaming.surfacehandler;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The surface a session draws its camera preview on.
 */
public class SurfaceView extends android.view.SurfaceView {

    public SurfaceView(Context context) {
        super(context);
    }

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
