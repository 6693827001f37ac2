package com.soltarex.studio.appbackup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that only shows the dialog_activitty layout.
 */
public class DialogActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activitty);
    }
}
