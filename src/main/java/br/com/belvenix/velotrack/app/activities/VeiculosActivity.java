package br.com.belvenix.velotrack.app.activities;

import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

public class VeiculosActivity extends AppCompatActivity {
	public RadioGroup mRadioGroup;
}
