package com.music.akhilsongs;

import android.content.Context;

public final class ActivityTitles {
  private ActivityTitles() {
  }

  /**
   * Returns the title of the activity at the index of activity_000_classes, held as the string
   * named after its class with "_activity_title", or "" if there is none.
   */
  public static String getTitle(Context context, int index) {
    String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index < 0 || index >= classNames.length) {
      return "";
    }
    // getIdentifier returns 0 when no string of that name exists, which gives the empty title.
    int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
    return id != 0 ? context.getString(id) : "";
  }
}
