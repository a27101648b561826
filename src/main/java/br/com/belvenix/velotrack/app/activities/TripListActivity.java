package br.com.belvenix.velotrack.app.activities;

import androidx.appcompat.app.AppCompatActivity;

public class TripListActivity extends AppCompatActivity {
}
