/*
 * Stand-in for Google Play's purchase screen, which can't be had here: it says so and returns
 * cancelled, so nothing is bought.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BillingStandInBuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No store here: nothing was bought.");
        setContentView(text);
        setResult(RESULT_CANCELED);
        finish();
    }
}
