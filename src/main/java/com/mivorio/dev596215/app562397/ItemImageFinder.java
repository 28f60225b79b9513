/*
 * Pulls the view that shows an item's image out of a data-binding object.
 */
package com.mivorio.dev596215.app562397;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemImageFinder {

    View getItemImageViewFromBinding(ViewDataBinding binding);

}
