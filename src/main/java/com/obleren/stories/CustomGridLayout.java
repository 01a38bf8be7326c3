/*
 * A GridLayoutManager with the given span count and the default vertical orientation.
 */
package com.obleren.stories;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

class CustomGridLayout extends GridLayoutManager {

    CustomGridLayout(Context context, int spanCount) {
        super(context, spanCount);
    }
}
