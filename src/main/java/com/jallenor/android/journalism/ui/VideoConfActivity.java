/*
 * Declares an empty activity that only inherits AppCompatActivity behaviour.
 */
package com.jallenor.android.journalism.ui;

import androidx.appcompat.app.AppCompatActivity;

public class VideoConfActivity extends AppCompatActivity {
}
