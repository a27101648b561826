package br.com.belvenix.velotrack.app.activities;

import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public class AlertasActivity extends AppCompatActivity {
	public static String TAG = "AlertasActivity";
	public RadioGroup mRadioGroup;
}
