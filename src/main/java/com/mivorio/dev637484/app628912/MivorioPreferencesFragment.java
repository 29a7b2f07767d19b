package com.mivorio.dev637484.app628912;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

  /**
   * Empty override, so this hook does nothing here.
   */
  @Override
  public final void a() {
  }
}
