/*
 * Abstract dashboard activity base whose subclasses must handle list item clicks.
 */
package com.melvevik.oussamaansalmane;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {}
