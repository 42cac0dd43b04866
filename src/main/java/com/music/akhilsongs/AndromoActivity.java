package com.music.akhilsongs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's activities: sets the content view and the toolbar, and holds the hooks
 * that an activity overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether an activity has a parent among the app's activities to go up to.
   */
  public static class ParentResolver {
    /**
     * True as soon as one parent name differs from this activity's simple class name. An empty
     * array, or one that holds only its own name, gives false.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      String[] classNames = activity.getParentClassNamesArray();
      String myClassName = activity.getClass().getSimpleName();
      for (String className : classNames) {
        if (!className.equals(myClassName)) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar can return null. The up arrow is set only when there is an action bar
    // and the toolbar is on.
    if (actionBar != null && isToolbarEnabled()) {
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * Passes only the menu on to the platform; the inflater and hasSearch are left for subclasses.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
    return super.onCreateOptionsMenu(menu);
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  public void onDelayedAdLoad() {
  }

  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
  }
}
