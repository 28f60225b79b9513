/*
 * Implements ItemViewFinder for ItemBinding layouts by casting the generic binding and returning
 * the matching child view field.
 */
package com.mivorio.dev596215.app562397;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev596215.app562397.databinding.ItemBinding;

public final class ItemViewFinderImpl implements ItemViewFinder {

    @Override
    public final View getThumbnailView(ViewDataBinding binding) {
        // Each getter casts without checking, so passing a binding of any other generated class
        // throws ClassCastException.
        return ((ItemBinding) binding).thumbnailView;
    }

    @Override
    public final View getTitleView(ViewDataBinding binding) {
        return ((ItemBinding) binding).titleView;
    }

    @Override
    public final View getPriceView(ViewDataBinding binding) {
        return ((ItemBinding) binding).priceView;
    }

    @Override
    public final View getDescriptionView(ViewDataBinding binding) {
        return ((ItemBinding) binding).descriptionView;
    }
}
