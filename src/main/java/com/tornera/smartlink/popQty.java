/*
 * Shows the quantity layout with its toolbar as the action bar and asks the window to keep the
 * soft keyboard visible, so typing can start at once.
 */
package com.tornera.smartlink;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class popQty extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_qty);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        EditText editTextQty = (EditText)findViewById(R.id.editText);
        Window window = this.getWindow();
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE shows the keyboard whenever the window gains focus, not
        // only on first display.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }



}
