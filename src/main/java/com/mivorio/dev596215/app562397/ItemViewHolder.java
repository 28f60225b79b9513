/*
 * RecyclerView holder that keeps one row's data binding, registers itself on that binding as a
 * layout variable, and carries a model object plus a set of selected items.
 */
package com.mivorio.dev596215.app562397;

import android.databinding.ViewDataBinding;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f.b_2;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements ModelHolder {
    public final ViewDataBinding binding;
    private b_2 model;
    /**
     * Public and mutable, starting empty; ArraySet keeps small sets compact.
     */
    public Set<SelectableItem> selectedItems = new ArraySet<>();

    public ItemViewHolder(ViewDataBinding itemViewDataBinding) {
        // The binding's root becomes the holder's itemView, so the binding must be inflated before
        // this holder is built.
        super(itemViewDataBinding.getRoot());
        binding = itemViewDataBinding;
        // binds this holder to binding variable id 26
        itemViewDataBinding.setVariable(26, this);
    }


    @Override
    public final b_2 getModel() {
        return model;
    }

    @Override
    public final void setModel(b_2 model) {
        this.model = model;
    }

}
