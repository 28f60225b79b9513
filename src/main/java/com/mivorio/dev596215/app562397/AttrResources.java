/*
 * Exposes the generated styleable arrays of two custom views under one nested class, so view code
 * reads their attributes through AttrResources.Styleables.
 */
package com.mivorio.dev596215.app562397;

/**
 * The styleable arrays the custom views read their attributes with (declared in res/values/attrs.xml).
 */
public final class AttrResources {

  public static final class Styleables {
    public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
  }
}
