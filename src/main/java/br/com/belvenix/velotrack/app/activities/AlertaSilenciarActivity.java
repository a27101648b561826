package br.com.belvenix.velotrack.app.activities;

import androidx.appcompat.app.AppCompatActivity;

public class AlertaSilenciarActivity extends AppCompatActivity {
	public static String TAG = "AlertaSilenciarActivity";
}
