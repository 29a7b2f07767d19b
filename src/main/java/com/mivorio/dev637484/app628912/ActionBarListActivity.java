/*
 * Abstract base that adds list item click handling to MivorioActivity for subclasses.
 */
package com.mivorio.dev637484.app628912;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
