package com.melvevik.oussamaansalmane;

import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's home: lists the screens named in R.array.dashboard_titles; a subclass that is an
 * AdapterView.OnItemClickListener gets the row taps.
 */
public class DashboardActivity extends AndromoActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        if (this instanceof AdapterView.OnItemClickListener) {
            list.setOnItemClickListener((AdapterView.OnItemClickListener) this);
        }
    }
}
