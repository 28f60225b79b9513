package com.mivorio.dev596215.app562397;

import com.bumptech.glide.f.b_2;

/**
 * Holds the model shown by a list item.
 */
public interface ModelHolder {
    b_2 getModel();

    void setModel(b_2 model);
}
