/*
 * Shows a login button that opens a dialog asking for a name and password. When both are non-blank
 * after trimming, it saves them to the "logindata" preferences, opens EpisodeActivity and finishes
 * itself. Otherwise it only shows a toast.
 */
package com.app.melnyks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Button btnlogin = (Button) findViewById(R.id.activity_main_btn_login);
		btnlogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The dialog layout is inflated again on every click, so each dialog starts with
				// empty fields, and the final EditText references point at that dialog's own
				// views.
				View layout = getLayoutInflater().inflate(R.layout.alertlayout, null, false);
				final EditText etname = (EditText) layout.findViewById(R.id.alert_et_name);
				final EditText etpassword = (EditText) layout.findViewById(R.id.alert_et_password);

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage("Please enter login details");
				builder.setView(layout);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = etname.getText().toString().trim();
						String password = etpassword.getText().toString().trim();
						// Trimming first means a value of only spaces counts as empty. The dialog
						// closes either way, so the user must tap login again to retry.
						if (name.equalsIgnoreCase("") || password.equalsIgnoreCase("")) {

							Toast.makeText(MainActivity.this,
									"Please enter username and password", Toast.LENGTH_SHORT).show();
						} else {

							// EpisodeActivity checks the login with the lesson server and stores "connected"
							SharedPreferences.Editor editor = getSharedPreferences("logindata", MODE_PRIVATE).edit();
							editor.putString("username", name);
							editor.putString("password", password);
							// commit writes before returning, so the name and password are stored
							// by the time the next activity starts.
							editor.commit();
							startActivity(new Intent(MainActivity.this, EpisodeActivity.class));
							// Finishing removes the login screen from the back stack, so Back from
							// the lesson list does not return here.
							finish();
						}
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		});
	}
}
