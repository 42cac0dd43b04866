package com.music.akhilsongs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test
  public void starts() {
    new AndroidSystem();
    Audio469166 a = Robolectric.buildActivity(Audio469166.class).setup().get();
    assertEquals("No track", ((TextView) a.findViewById(R.id.track_title)).getText().toString());
  }
}
