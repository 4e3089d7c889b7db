/*
 * Rotatable activity variant whose only change is returning the transparent activity layout.
 */
package com.sollario.infinity.activities;

import com.sollario.infinity.R;

public class TransparentInfinityRotatableActivity extends InfinityRotatableActivity {
    @Override
    protected int getLayout() {
        return R.layout.activity_transparent;
    }
}
