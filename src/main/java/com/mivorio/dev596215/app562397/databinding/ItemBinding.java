/*
 * Holds the views of one list row. inflate() inflates the item layout, and the constructor looks
 * the four views up by id once, so callers read the fields instead of searching again. setVariable
 * accepts only the holder id and keeps the ItemViewHolder it is given.
 */
package com.mivorio.dev596215.app562397.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev596215.app562397.ItemViewHolder;
import com.mivorio.dev596215.app562397.R;

/**
 * The binding of res/layout/item.xml, written by hand in the shape the data-binding compiler gives
 * it: one field per view with an id, and the holder variable ItemViewHolder sets (id 26).
 */
public class ItemBinding extends ViewDataBinding {
    private static final int VARIABLE_HOLDER = 26;

    public final ImageView thumbnailView;
    public final TextView titleView;
    public final TextView priceView;
    public final TextView descriptionView;
    private ItemViewHolder holder;

    ItemBinding(View root) {
        super(root);
        thumbnailView = (ImageView) root.findViewById(R.id.thumbnail_view);
        titleView = (TextView) root.findViewById(R.id.title_view);
        priceView = (TextView) root.findViewById(R.id.price_view);
        descriptionView = (TextView) root.findViewById(R.id.description_view);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the parent's layout params apply without
        // attaching. The root is then added by hand only when asked, and the caller gets the same
        // root either way.
        View root = inflater.inflate(R.layout.item, parent, false);
        if (attachToParent)
            parent.addView(root);
        return new ItemBinding(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other id returns false, meaning this binding has no such variable; a value of
        // another type under id 26 fails the cast.
        if (variableId != VARIABLE_HOLDER)
            return false;
        holder = (ItemViewHolder) value;
        return true;
    }
}
