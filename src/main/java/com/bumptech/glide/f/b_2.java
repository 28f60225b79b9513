package com.bumptech.glide.f;

/**
 * The model of one list item (see ModelHolder). This app's own type: Glide 3.7.0 has no package
 * com.bumptech.glide.f.
 */
public class b_2 {
}
