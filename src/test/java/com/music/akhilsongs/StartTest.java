/*
 * Checks the app's startup screen and some of its custom views under native graphics, so bitmaps
 * and drawing are real. AppStart.run returns a text dump of the screen and writes
 * target/screen.png. Other tests cover Glide's decode format, AspectRatioImageView sizing from its
 * XML attributes against a parent with id recycler, and DetachingRecyclerView dropping its adapter
 * when removed.
 */
package com.music.akhilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
  @Test
  public void startShowsTheTrackListAboveTheControls() throws Exception {
    File screen = new File("target/screen.png");
    // Removes any earlier screenshot, so the size check below proves this run wrote a new one; a
    // false return for a missing file is ignored.
    screen.delete();
    String shown = new AppStart().run("");
    // The whole dump is the assertion message, so a failure shows what was rendered.
    assertTrue(shown, shown.contains("track: No track\n"));
    assertTrue(shown, shown.contains("row 0:   First Song - The first song, from the app\n"));
    assertTrue(shown, shown.contains("row 2:   Remote Song"));
    assertTrue(shown, shown.contains("row 3:   "));
    assertTrue(screen.length() > 0);
  }

  @Test
  public void glideStartsWithGlideConfiguration() {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
  }

  /** Measures a view that is given a width of 300 and keeps half of the size of the recycler above it. */
  private static AspectRatioImageView measureRatioView(ViewGroup parent, String fixedDimension) {
    // Sets the fixed dimension from the argument, the ratio parent to recycler and both ratios to
    // 0.5, then measures against a 100 by 50 bitmap with an exact width of 300 and a height of at
    // most 1000.
    AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), Robolectric.buildAttributeSet()
        .addAttribute(R.attr.fixedDimension, fixedDimension).addAttribute(R.attr.ratioParentId, "@id/recycler")
        .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
    parent.addView(view);
    view.setImageDrawable(new BitmapDrawable(parent.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
    view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    return view;
  }

  @Test
  public void aspectRatioImageViewSizesItselfFromItsAttributes() {
    for (String fixedDimension : new String[] {"width|height", "width"}) {
      FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
      parent.setId(R.id.recycler);
      // The parent has id recycler and is 300 by 400; the expected 150 by 75 matches half of 300
      // at the bitmap's 2:1 shape, in both modes.
      parent.setLayoutParams(new ViewGroup.LayoutParams(300, 400));
      AspectRatioImageView view = measureRatioView(parent, fixedDimension);
      assertEquals(150, view.getMeasuredWidth());
      assertEquals(75, view.getMeasuredHeight());
    }
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // In a plain activity's content view nothing has id recycler, and the "width" mode is expected
    // to take the full 300 with a height of 150.
    AspectRatioImageView view = measureRatioView((ViewGroup) activity.findViewById(android.R.id.content), "width");
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void detachingRecyclerViewDropsItsAdapter() {
    AndroidSystem system = new AndroidSystem();
    Audio469166 activity = Robolectric.buildActivity(Audio469166.class).setup().get();
    system.settle();
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    // After setup the list is a DetachingRecyclerView with an adapter; removing it from its parent
    // must leave the adapter null.
    assertTrue(recycler instanceof DetachingRecyclerView && recycler.getAdapter() != null);
    ((ViewGroup) recycler.getParent()).removeView(recycler);
    assertNull(recycler.getAdapter());
  }
}
