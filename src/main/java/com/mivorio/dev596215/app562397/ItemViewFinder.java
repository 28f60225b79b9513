/*
 * Maps a data-binding object to its thumbnail, title, price and description views, so callers need
 * not know the concrete binding class.
 */
package com.mivorio.dev596215.app562397;

import android.databinding.ViewDataBinding;
import android.view.View;

public interface ItemViewFinder {
    View getThumbnailView(ViewDataBinding binding);

    View getTitleView(ViewDataBinding binding);

    View getPriceView(ViewDataBinding binding);

    View getDescriptionView(ViewDataBinding binding);
}
