package br.com.belvenix.velotrack.app.activities;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.Models.DriverModeDataProvider;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;

/**
 * Driver mode: the tracker's readings in large print, one row per DriverModeDataProvider item. While
 * it is in front it takes BluetoothUtil's callback; the vehicle panel takes it back on return.
 */
public class DriverModeActivity extends AppCompatActivity {

	private DriverModeDataProvider provider;
	private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driver_mode);
		Veiculo vehicle = (Veiculo) getIntent().getSerializableExtra("veiculo");
		setTitle(vehicle.getVehicleCode());
		provider = new DriverModeDataProvider(this);

		adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.driver_mode_item, parent, false);
				return new RecyclerView.ViewHolder(view) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				DriverModeDataProvider.DriverModeData row = (DriverModeDataProvider.DriverModeData) provider.getItem(position);
				((TextView) holder.itemView.findViewById(R.id.text_value)).setText(row.getText());
				((TextView) holder.itemView.findViewById(R.id.text_subvalue)).setText(row.getSubValue());
			}

			@Override
			public int getItemCount() {
				return provider.getCount();
			}
		};
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothUtil.getInstance().setDeviceCallback(deviceCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		BluetoothUtil.getInstance().removeDeviceCallback();
	}

	private final DeviceCallback deviceCallback = new DeviceCallback() {
		@Override
		public void onResponse(final BluetoothResponse bluetoothResponse) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					provider.setData(bluetoothResponse);
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onDeviceConnected(BluetoothDevice device) {
		}

		@Override
		public void onDeviceDisconnected(BluetoothDevice device, String message) {
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void onError(int errorCode) {
		}

		@Override
		public void onConnectError(BluetoothDevice device, String message) {
		}
	};
}
