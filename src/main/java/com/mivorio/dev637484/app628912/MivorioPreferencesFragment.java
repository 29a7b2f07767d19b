/*
 * onCreatePreferences is final and empty, so neither this fragment nor a subclass adds preferences
 * there.
 */
package com.mivorio.dev637484.app628912;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}
