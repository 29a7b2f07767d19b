package com.mivorio.dev637484.app628912;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: sets the content view through the setContentView() hook, sets up the action
 * bar and its Up button, and returns Up to the first reachable class of getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

  /** Tells whether a screen has a parent it can go Up to; the answer is kept per class. */
  public static class ReachabilityChecker {
    private final Map<Class<?>, Boolean> answers = new HashMap<>();

    public boolean isReachable(Activity activity, String style) {
      Boolean answer = answers.get(activity.getClass());
      if (answer == null) {
        answer = activity instanceof MivorioActivity
            && findParent((MivorioActivity) activity) != null;
        answers.put(activity.getClass(), answer);
      }
      return answer;
    }
  }

  static Class<?> findParent(MivorioActivity activity) {
    for (String name : activity.getParentClassNamesArray()) {
      try {
        Class<?> parent = Class.forName(name);
        if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
          return parent;
        }
      } catch (ClassNotFoundException e) {
        // Not in this build: try the next one.
      }
    }
    return null;
  }

  protected abstract void setContentView();

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected String getActivityTypeForAnalytics() {
    return "";
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /** Colours for the screen's bars once its views exist; -1 means none. */
  protected void onToolbarSwatchReady(int background, int foreground) {
  }

  protected void setToolbarTitle(int titleResId) {
    setTitle(titleResId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar bar = getSupportActionBar();
    if (bar != null) {
      if (isToolbarEnabled()) {
        bar.setDisplayHomeAsUpEnabled(isParentReachable());
      } else {
        bar.hide();
      }
    }
  }

  /** The screen's views exist now: hand it the bar's colour, with no foreground colour of its own. */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    TypedValue value = new TypedValue();
    boolean found = getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
    onToolbarSwatchReady(found ? value.data : -1, -1);
  }

  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = findParent(this);
      if (parent != null) {
        startActivity(new Intent(this, parent)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
