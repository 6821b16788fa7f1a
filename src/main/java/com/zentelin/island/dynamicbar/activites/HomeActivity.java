/*
 * Shows the home screen by inflating the activity_home layout when the activity is created. It
 * keeps no state of its own.
 */
package com.zentelin.island.dynamicbar.activites;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zentelin.island.dynamicbar.R;

/**
 * The home screen that PermissionsActivity's Next opens.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }
}
