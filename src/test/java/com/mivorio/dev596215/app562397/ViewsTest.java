/*
 * Checks three groups of views. The item layout's generated binding must feed ItemViewHolder and
 * ItemViewFinderImpl with the right views. The ScrimInsets layouts must paint their
 * insetForeground colour over the inset bands only. AspectRatioImageView must size itself from its
 * drawable's proportions. Views are built from attribute sets made in code, measured or laid out
 * by hand, and drawn into bitmaps whose pixels are then sampled.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import com.mivorio.dev596215.app562397.databinding.ItemBinding;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes drawing onto a Bitmap produce real pixels, which the scrim test reads
 * back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void itemLayoutIsBoundAndItsViewsFound() {
    // Inflating with a throwaway FrameLayout as parent, attached, applies the layout's root layout
    // params.
    ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(app), new FrameLayout(app), true);
    ItemViewHolder holder = new ItemViewHolder(binding);
    assertSame(binding.getRoot(), holder.itemView);

    ItemViewFinder finder = new ItemViewFinderImpl();
    assertEquals(R.id.thumbnail_view, finder.getThumbnailView(binding).getId());
    assertEquals(R.id.title_view, finder.getTitleView(binding).getId());
    assertEquals(R.id.price_view, finder.getPriceView(binding).getId());
    assertEquals(R.id.description_view, finder.getDescriptionView(binding).getId());
  }

  @Test
  public void scrimIsDrawnOverTheInsetsOnly() {
    // The foreground is opaque red, so inset pixels must equal Color.RED exactly.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.insetForeground, "#ffff0000").build();
    ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(app, attrs);
    ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(app, attrs);
    ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(app, attrs);
    // A top inset of 10 and a bottom inset of 20 on a 100 px view give bands at y 0 to 9 and y 80
    // to 99. The samples at y 5 and y 85 fall inside them, while y 50 falls in the uncovered
    // middle.
    frame.fitSystemWindows(new Rect(0, 10, 0, 20));
    linear.fitSystemWindows(new Rect(0, 10, 0, 20));
    relative.fitSystemWindows(new Rect(0, 10, 0, 20));
    for (View view : new View[] {frame, linear, relative}) {
      // Layout gives each view its 100 by 100 size before drawing; with no size, nothing would be
      // drawn.
      view.layout(0, 0, 100, 100);
      Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
      view.draw(new Canvas(bitmap));
      assertEquals(Color.RED, bitmap.getPixel(50, 5));
      assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
      assertEquals(Color.RED, bitmap.getPixel(50, 85));
    }
  }

  @Test
  public void imageIsSizedByItsRatio() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.dominant, "width").build();
    AspectRatioImageView image = new AspectRatioImageView(app, attrs);
    image.setImageDrawable(new BitmapDrawable(app.getResources(),
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    // The width is fixed at 300 and the height is left open, so a width-dominant 600 by 400 image
    // gets a height of 300 × 400 / 600 = 200.
    image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    assertEquals(300, image.getMeasuredWidth());
    assertEquals(200, image.getMeasuredHeight());
  }

  @Test
  public void ratioParentLimitsBothDominantImage() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.dominant, "width|height")
        .addAttribute(R.attr.ratioParent, "@android:id/content")
        .addAttribute(R.attr.ratioWidth, "0.5").build();
    FrameLayout parent = new FrameLayout(app);
    // The id matches the ratioParent attribute, so the image can find this frame as its ratio
    // parent.
    parent.setId(android.R.id.content);
    // The parent is never measured or laid out, so these layout params are its only size.
    parent.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
    AspectRatioImageView image = new AspectRatioImageView(app, attrs);
    parent.addView(image);
    image.setImageDrawable(new BitmapDrawable(app.getResources(),
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
    // Half of the parent's 400 px: 200 wide, and 600x400 keeps its ratio.
    assertEquals(200, image.getMeasuredWidth());
    // The height is 200 × 400 / 600 = 133.33, which becomes 133 when the fraction is dropped.
    assertEquals(133, image.getMeasuredHeight());
  }
}
