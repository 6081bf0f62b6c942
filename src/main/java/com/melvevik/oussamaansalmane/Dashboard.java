/*
 * The launcher list. A tapped row's position picks a class name from R.array.dashboard_classes,
 * and the activity of that class is started from the Runnable handed to AdHelper.showInterstitial.
 */
package com.melvevik.oussamaansalmane;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/** The launcher: opens the screen of the tapped row, by its class in R.array.dashboard_classes. */
public class Dashboard extends ActionBarListDashboardActivity {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes this array directly, so its entries must stay in the same order as
        // R.array.dashboard_titles, which DashboardActivity shows as the rows.
        String name = getResources().getStringArray(R.array.dashboard_classes)[position];
        AdHelper.showInterstitial(this, new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(new Intent(Dashboard.this, Class.forName(name)));
                } catch (ClassNotFoundException e) {
                    // A name that matches no class is rethrown unchecked, with the name as the
                    // message.
                    throw new IllegalStateException(name, e);
                }
            }
        });
    }
}
