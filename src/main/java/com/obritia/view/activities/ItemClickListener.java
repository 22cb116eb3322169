/*
 * Callback that receives the clicked view, its position and whether it was long-pressed.
 */
package com.obritia.view.activities;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position,boolean isLongClick);

}
