package com.seltatra.commons.example;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The example app's activity: ActivityLifecycleManager follows its life and asks its permissions.
 */
public class ExampleActivity extends AppCompatActivity {
}
