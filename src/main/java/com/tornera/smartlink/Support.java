/*
 * Displays a support layout and fills its version label with the app's versionName from the
 * package manager, printing the stack trace if the package lookup fails.
 */
package com.tornera.smartlink;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Support extends AppCompatActivity {
	TextView versionTextView;

	@SuppressLint("DefaultLocale") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		versionTextView=	(TextView) findViewById(R.id.tvVersion);

		// To get version.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// For example, a versionName of 2.1 is shown as "Version = 2.1".
			versionTextView.setText(String.format("Version = %s", version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
