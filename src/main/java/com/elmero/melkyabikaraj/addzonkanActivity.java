/*
 * Shows the activity_addzonkan layout and keeps a LayoutInflater from onCreate; showkharid only
 * clears the containerformha layout.
 */
package com.elmero.melkyabikaraj;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class addzonkanActivity extends AppCompatActivity {
LayoutInflater inflater2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addzonkan);
        inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Removes every child view of containerformha, leaving it empty.
     */
    public void showkharid(View view) {

        LinearLayout ll = (LinearLayout) findViewById(R.id.containerformha);
        ll.removeAllViews();
    }
}
