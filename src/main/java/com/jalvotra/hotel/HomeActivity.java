package com.jalvotra.hotel;

import android.support.v7.app.AppCompatActivity;

/**
 * The app's home screen, which goBack opens. Its content is not part of this repository.
 */
public class HomeActivity extends AppCompatActivity {
}
