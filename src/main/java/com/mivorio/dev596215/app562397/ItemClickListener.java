/*
 * Callback that receives the clicked view together with the ItemViewHolder that holds it.
 */
package com.mivorio.dev596215.app562397;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View view, ItemViewHolder viewHolder);
}
