/*
 * Shows a detail panel for one vehicle on top of the map screen. It fills vehicle info from the
 * web service, lists remote commands in a horizontal list refreshed by a 5000 ms timer poll,
 * drives a Bluetooth block/unblock link, and builds a date-time range for the route filter.
 * onCreate starts the poll, onCreateView wires the buttons and sets up the Bluetooth helper,
 * onViewCreated loads the info, and onStart connects. Bluetooth replies run through a small state
 * machine held in `step`. Each closing path removes the fragment from fragment_container, cancels
 * `timer` and hands results to the host through CommunicationInterface.
 */
package br.com.belvenix.velotrack.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.DriverModeActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.TripListActivity;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.CommunicationInterface;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;
import br.com.belvenix.velotrack.app.util.OnSwipeTouchListener;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VehicleFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    private Button blockOrUnlockButton;
    private Button reconnectButton;
    private AppCompatButton filterRouteButton;
    private AppCompatTextView beginDate;
    private AppCompatTextView endDate;
    private BluetoothUtil bluetooth;
    private TextView statusConnection;
    /**
     * Command poll timer, shared by the closing handlers, the poll task and TaskExecutarComando,
     * which swaps in a new instance.
     */
    private Timer timer;
    /**
     * Picks which range field the date and time pickers write to: true for the begin field, false
     * for the end field. onTimeSet sets it back to true.
     */
    private Boolean isStartDate = true;
    private Veiculo vehicle;
    private AppCompatTextView speed;
    private CommunicationInterface callback;
    private TaskExecutarComando executeActionTask;
    private ActionAdapter actionAdapter;
    /**
     * Tells onMessage what the next Bluetooth reply answers. It is written by the block button, by
     * onMessage and by a timer thread.
     */
    private BluetoothUtil.Step step;
    private ImageButton slideDownButton;

    private Usuario user;
    /**
     * Commands shown by ActionAdapter, offset by one behind the fixed follow item. Each poll
     * replaces the whole list.
     */
    private List<Comando> actions = new ArrayList<>();
    private VelotrackSession velotrackSession;
    private Handler handler;
    private WebServiceVelotrack webService;
    /**
     * Command confirmed in the dialog. TaskExecutarComando reads it later in the background and
     * again in onPostExecute.
     */
    private Comando action = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument vehicle is used only for its code. The SessionCache entry with that
            // code replaces it.
            vehicle = (Veiculo) getArguments().getSerializable("veiculo");
            vehicle = SessionCache.getInstance().getVeiculo(vehicle.getVehicleCode());
            //Obtem usuário
            velotrackSession = VelotrackSession.getInstance(getActivity());
            user = velotrackSession.carregar();
            timer = new Timer();
            // Delay 0 and period 5000 make the first poll run at once and then every 5 s. Each
            // tick starts a new TaskObterComandos.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new TaskObterComandos().execute();
                }
            },0, 5000);
        }
        webService =  WebServiceVelotrack.getInstance(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_detail, container, false);
        statusConnection = (TextView) view.findViewById(R.id.textview_statusbluetooth);
        blockOrUnlockButton = (Button) view.findViewById(R.id.button_blockbluetooth);
        reconnectButton = (Button) view.findViewById(R.id.button_reconnectbluetooth);
        beginDate = (AppCompatTextView) view.findViewById(R.id.begin_date_routefilter);
        endDate = (AppCompatTextView) view.findViewById(R.id.end_date_routefilter);
        filterRouteButton = (AppCompatButton) view.findViewById(R.id.button_filterroute);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Horizontal layout, so command items scroll sideways.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        actionAdapter = new ActionAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(actionAdapter);


        setFilterRouterListeners();

        reconnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // `bluetooth` stays null for vehicles without a MAC, so this button then does
                // nothing.
                if(bluetooth != null)
                    connectDevice();
            }
        });
        blockOrUnlockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before sending, so the device's reply is matched as a block/unblock
                // acknowledgement and not as a status reply.
                step = BluetoothUtil.Step.OK_BLOCK;

                // isBlocked comes from the last block-status reply, through
                // setStatusBluetoothBlocked/Unlocked. The button therefore sends the opposite of
                // the current state.
                if (vehicle.isBlocked) {
                    bluetooth.unblock();
                } else {
                    bluetooth.block();
                }
            }
        });


        Button wheel = (Button) view.findViewById(R.id.button_wheel);
        wheel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DriverModeActivity.class);
                intent.putExtra("veiculo", vehicle);
				getActivity().startActivity(intent);
            }
        });

        Button btnTrips = view.findViewById(R.id.btn_trips);
        btnTrips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TripListActivity.class);
                intent.putExtra("veiculo", vehicle);
                startActivity(intent);
            }
        });

        // Created here on the main thread, so TaskExecutarComando's posts to it run on the main
        // thread.
        handler = new Handler();

        // After any connect, the first device message is treated as the login prompt.
        step = BluetoothUtil.Step.LOGIN;

        // The literal text "null" marks a vehicle with no Bluetooth MAC. Such a vehicle gets no
        // helper, an "Indisponível" label and, below, no driver-mode button.
        if (!vehicle.getBluetoothMac().equals("null")) {
            bluetooth = BluetoothUtil.getInstance();
            // The helper is shared through getInstance, so the address, password and callback are
            // set again for each vehicle shown.
            bluetooth.setEndereco(vehicle.getBluetoothMac().toUpperCase());
            bluetooth.setSenha(vehicle.getBluetoothPassword());
            bluetooth.setDeviceCallback(deviceCallback);
        } else {
            statusConnection.setText("Indisponível");
            statusConnection.setTextColor(0xFFDD2C00);
        }

        if (vehicle.getBluetoothMac().equals("null")) {
            wheel.setVisibility(View.GONE);
        } else {
            wheel.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getInfo();
        // A downward swipe removes this panel and asks the activity to open a new panel for the
        // same vehicle. The poll timer is then stopped so it does not outlive this instance.
        getView().setOnTouchListener(new OnSwipeTouchListener(getContext()) {

            @Override
            public void onSwipeBottom() {
                super.onSwipeBottom();

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                        .remove(getFragmentManager().findFragmentById(R.id.fragment_container))
                        .commit();
				((PrincipalActivity)  getActivity()).openVehicleFragment(vehicle);
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }

            }

        });

        final PrincipalActivity activity = (PrincipalActivity) getActivity();
        slideDownButton = (ImageButton) activity.findViewById(R.id.button_slidedown);


        // The listener reacts to every touch event it receives, not only to a click. Each event
        // recentres the map on the vehicle and closes the panel.
        slideDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View pView, MotionEvent pEvent) {
                // The vehicle position is converted to a screen point. The point is then set to
                // its own coordinates and converted back, so the camera animates to the vehicle's
                // position.
                Point p = activity.mMap.getProjection().toScreenLocation(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));

                p.set(p.x, p.y);
                activity.mMap.animateCamera(CameraUpdateFactory.newLatLng(activity.mMap.getProjection().fromScreenLocation(p)));
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                        .remove(getFragmentManager().findFragmentById(R.id.fragment_container))
                        .commit();
                activity.vehicleFragmentIsShown = false;
                // Returning true consumes the touch event.
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen retries the Bluetooth link unless it is
        // already connected.
        connectDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The Bluetooth link is closed, and the command poll stopped, only when the fragment is
        // destroyed, not when it stops.
        if (bluetooth != null) bluetooth.desconectaBluetooth();
        if (timer != null) timer.cancel();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement CommunicationInterface, or this cast throws
        // ClassCastException.
        callback = (CommunicationInterface) getActivity();
    }

    private void connectDevice() {
        // Same "null" marker as in onCreateView: with no MAC, `bluetooth` is null and nothing is
        // attempted.
        if(vehicle.getBluetoothMac().equals("null")) return;
        bluetooth.setDeviceCallback(deviceCallback);
        if(bluetooth.isTurnedOn()) {
            // Any state other than STATE_CONNECTED starts a new connect attempt. STATE_CONNECTED
            // only refreshes the label to "Conectado".
            if (bluetooth.getState() != BluetoothUtil.STATE_CONNECTED) {
                reconnectButton.setVisibility(View.GONE);
                statusConnection.setText("Conectando");
                statusConnection.setTextColor(0xFFFFEB3B);
                bluetooth.connect();
            } else if (bluetooth.getState() == BluetoothUtil.STATE_CONNECTED) {
                statusConnection.setText("Conectado");
                statusConnection.setTextColor(0xFF4CAF50);
            }
        } else {
            statusConnection.setText("Ligue o bluetooth e tente novamente");
            blockOrUnlockButton.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.VISIBLE);
            statusConnection.setTextColor(0xFFDD2C00);
        }
    }

    /**
     * The views are looked up in the activity, not in the fragment view, because the info fields
     * belong to the activity layout.
     */
    private void setInfoVehicle(Veiculo vehicle){
        Activity activity = getActivity();

        TextView infoCarPlate = (TextView) activity.findViewById(R.id.infocar_plate);
        TextView infoCarDriverName = (TextView) activity.findViewById(R.id.infocar_driver_name);
        TextView infoCarModel = (TextView) activity.findViewById(R.id.infocar_model);
        TextView infoCarBattery = (TextView) activity.findViewById(R.id.infocar_battery);
        TextView infoDeviceBattery = (TextView) activity.findViewById(R.id.device_battery);
        TextView infoCarHourMeter = (TextView) activity.findViewById(R.id.infocar_hourmeter);
        TextView infoCarOdometer = (TextView) activity.findViewById(R.id.infocar_odometer);
        TextView infoCarAddress = (TextView) activity.findViewById(R.id.infocar_address);
        TextView infoCarDate = (TextView) activity.findViewById(R.id.date_and_time_vehicle);
        speed = (AppCompatTextView) activity.findViewById(R.id.speed);

        if(vehicle != null){
            infoCarPlate.setText(vehicle.getVehicleCode());
			infoCarDriverName.setText(vehicle.getDriver());
            // Only the exact value "SIM" makes the plate green. Any other value makes it red.
            if(vehicle.getConnected().equals("SIM"))
                infoCarPlate.setTextColor(Color.parseColor("#55a649"));
            else
                infoCarPlate.setTextColor(Color.RED);
            infoCarModel.setText(vehicle.getDescription());
            infoCarBattery.setText(vehicle.getVehicleBattery() + "V");
            infoDeviceBattery.setText(vehicle.getDeviceBattery() + "V");
            // The hour meter is left unchanged when no offline hours are known. The speed below is
            // kept the same way when it is null.
            if(vehicle.getOfflineHours() != null)
                infoCarHourMeter.setText(String.valueOf(vehicle.getOfflineHours()));
            infoCarDate.setText(vehicle.getCommandDate());
            infoCarOdometer.setText(vehicle.getOdometer());
            infoCarAddress.setText(vehicle.getAddress());
            // Reads this.vehicle rather than the parameter. getInfo passes that same field, so
            // both are one object.
            if(this.vehicle.getSpeed() != null){
                this.speed.setText(this.vehicle.getSpeed());
            }
        }
    }

    private void setFilterRouterListeners() {

        beginDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isStartDate = true;
                showDatePicker();
            }
        });

        endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isStartDate = false;
                showDatePicker();
            }
        });

        filterRouteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A complete value has 16 characters, "dd/MM/yyyy HH:mm": 10 from onDateSet plus 6
                // from onTimeSet. A field where only a date was picked has 10 characters and is
                // rejected here.
                if (beginDate.getText().length() != 16) {
                    Toast.makeText(getActivity(), "É necessário selecionar a data e hora inicial.", Toast.LENGTH_LONG).show();
                    return;
                }

                if (endDate.getText().length() != 16) {
                    Toast.makeText(getActivity(), "É necessário selecionar a data e hora final.", Toast.LENGTH_LONG).show();
                    return;
                }
                // The Intent is never started. It only carries the device id and both range texts
                // to the host through callback.onSuccess.
                Intent data = new Intent();
                data.putExtra("iddevice", vehicle.getIdDevice());
                data.putExtra("startDate", beginDate.getText());
                data.putExtra("endDate", endDate.getText());

                PrincipalActivity activity = (PrincipalActivity) getActivity();

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                        .remove(getFragmentManager().findFragmentById(R.id.fragment_container))
                        .commit();

                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }

                // Recentres the map on the vehicle, as the slide-down button does, before the host
                // receives the filter.
                Point p = activity.mMap.getProjection().toScreenLocation(new LatLng(vehicle.getLatitude(), vehicle.getLongitude()));

                p.set(p.x, p.y);
                activity.mMap.animateCamera(CameraUpdateFactory.newLatLng(activity.mMap.getProjection().fromScreenLocation(p)));
                activity.vehicleFragmentIsShown = false;

                callback.onSuccess(data);
            }
        });
    }

    public Veiculo getVehicle() {
        return vehicle;
    }

    /**
     * Commands are marked blocked while another command is being sent, so this refuses them until
     * the next poll brings a fresh list.
     */
    private void executarComando(Comando comando) {
        if (comando.isBlocked()) {
            Toast.makeText(getActivity(), "Comando bloqueado", Toast.LENGTH_SHORT).show();
            return;
        }
        // Kept in a field because TaskExecutarComando has no parameters and reads the chosen
        // command from here.
        action = comando;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(action.getTextConfirm());
        builder.setTitle("Confirma a execução do comando " + comando.getDescription());
        builder.setCancelable(false);
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A previous send that is still pending or running is cancelled first, so only the
                // newest confirmation stays active.
                if (executeActionTask != null && (executeActionTask.getStatus() == AsyncTask.Status.RUNNING || executeActionTask.getStatus() == AsyncTask.Status.PENDING))
                    executeActionTask.cancel(true);

                executeActionTask = new TaskExecutarComando();
                executeActionTask.execute();
            }
        });
        builder.show();

    }

    private void getInfo() {
        // Taken on the main thread: once the panel is removed, getActivity() gives null.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                VelotrackSession velotrackSession = VelotrackSession.getInstance(activity);
                Usuario user = velotrackSession.carregar();
                // The network call runs off the main thread. The panel is filled only when info
                // reports success and the panel is still shown.
                final boolean res = webService.info(user.getDescUidRetorno(), user.getCustomerId(), vehicle.getIdDevice(), vehicle);
                // info receives the vehicle object, and the panel is then filled from that same
                // object. A false result leaves the fields as they were.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(res && isAdded()) {
                            setInfoVehicle(vehicle);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each UI change is posted to the main looper, so it runs on the main thread whichever thread
     * calls back.
     */
    private DeviceCallback deviceCallback = new DeviceCallback() {
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Log.d("BLUETOOTH", "onDeviceConnected");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    reconnectButton.setVisibility(View.GONE);
                    blockOrUnlockButton.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, String message) {
            Log.d("BLUETOOTH", "onDeviceDisconnected");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    statusConnection.setText("Sem conexão");
                    statusConnection.setTextColor(0xFFDD2C00);
                    reconnectButton.setVisibility(View.VISIBLE);
                    blockOrUnlockButton.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onMessage(String message) {
            Log.d("BLUETOOTH", "onMessage");
            Log.d("BLUETOOTH", message);
            reconnectButton.setVisibility(View.GONE);
            // Replies are read by `step`: LOGIN leads to BLOCK, and a block/unblock press sets
            // OK_BLOCK, which leads back to BLOCK.
            switch (step) {
                case LOGIN:
                    // The message is passed to loginDevice, and the label shows "Conectado" once
                    // that call returns.
                    bluetooth.loginDevice(message);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            statusConnection.setText("Conectado");
                            statusConnection.setTextColor(0xFF4CAF50);
                        }
                    });
                    // A one-off local Timer, separate from the poll timer field. After 100 ms it
                    // switches to BLOCK and asks for the block status, so the button label matches
                    // the device.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            step = BluetoothUtil.Step.BLOCK;
                            bluetooth.askBlockStatus();
                        }
                    }, 100);
                    break;

                case OK_BLOCK:
                    // Only a reply containing "OK" moves on to a status query. Any other reply
                    // leaves `step` at OK_BLOCK, so the next message is checked again.
                    if(message.contains("OK")) {
                        step = BluetoothUtil.Step.BLOCK;
                        bluetooth.askBlockStatus();
                    }
                    break;
                case BLOCK:
                    if (message.contains("OK")) {
                        // The state is read from the last character of an "OK" reply. A reply
                        // ending in '0' shows unlocked, and any other final character shows
                        // blocked. Replies without "OK" change nothing.
                        if (message.substring(message.length() - 1).equals("0")) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    setStatusBluetoothUnlocked();
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    setStatusBluetoothBlocked();
                                }
                            });
                        }
                    }

                    break;
                default:
                    break;

            }
        }

        @Override
        public void onError(int errorCode) {
            Log.d("BLUETOOTH", "onError");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    statusConnection.setText("Sem conexão");
                    reconnectButton.setVisibility(View.VISIBLE);
                    blockOrUnlockButton.setVisibility(View.GONE);

                }
            });
        }

        @Override
        public void onConnectError(BluetoothDevice device, String message) {
            Log.d("BLUETOOTH", "onConnectError");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    statusConnection.setText("Falha na conexão");
                    statusConnection.setTextColor(0xFFDD2C00);
                    reconnectButton.setVisibility(View.VISIBLE);
                    blockOrUnlockButton.setVisibility(View.GONE);

                }
            });
        }

		 @Override
        public void onResponse(final BluetoothResponse bluetoothResponse) {
        }
    };

    /**
     * The label offers the opposite action. The isBlocked flag set here decides whether the next
     * press calls unblock or block.
     */
    private void setStatusBluetoothBlocked() {
        blockOrUnlockButton.setText("Desbloquear Veiculo BT");
        blockOrUnlockButton.setTextColor(0XFF669900);
        vehicle.isBlocked = true;
    }

    private void setStatusBluetoothUnlocked() {
        blockOrUnlockButton.setText("Bloquear Veiculo BT");
        blockOrUnlockButton.setTextColor(0XFFCC0000);
        vehicle.isBlocked = false;
    }

    private void showDatePicker() {

        DatePickerFragment date = new DatePickerFragment();
        date.show(getFragmentManager(), "datePicker");

    }

    private void showTimePicker() {

        TimePickerFragment time = new TimePickerFragment();
        time.show(getFragmentManager(), "timePicker");

    }

    public static class TimePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Finds its listener as whatever fragment sits in fragment_container, so it works only
            // while this VehicleFragment is the one shown.
            VehicleFragment timeSetListener = (VehicleFragment) getFragmentManager().findFragmentById(R.id.fragment_container);

            // A 24-hour clock that starts at 00:00 for the begin field and at 23:59 for the end
            // field, so a range covers whole days by default.
            TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeSetListener,
                    (timeSetListener.isStartDate) ? 0 : 23,
                    (timeSetListener.isStartDate) ? 0 : 59,
                    true);

            return tpd;
        }

    }

    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();

            // Looks up the listener the same way as TimePickerFragment and needs the same
            // condition.
            VehicleFragment dateSetListener = (VehicleFragment) getFragmentManager().findFragmentById(R.id.fragment_container);

            DatePickerDialog dpd = new DatePickerDialog(getActivity(), dateSetListener, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            // The calendar view is hidden, so only the spinner date controls show.
            dpd.getDatePicker().setCalendarViewShown(false);
            return dpd;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The isShown check limits the write to a picker that is on screen.
        if (view.isShown()) {
            AppCompatTextView textview = (isStartDate) ? beginDate : endDate;
            // DatePicker months start at 0, so 1 is added: monthOfYear 0 gives "01". Day and month
            // are padded to two digits.
            textview.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", (monthOfYear + 1)) + "/" + String.format("%02d",
                    year));
            // Opens the time picker next, so every date pick is followed by a time that completes
            // the 16-character value.
            showTimePicker();
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (view.isShown()) {
            AppCompatTextView textview = (isStartDate) ? beginDate : endDate;
            // Appends " HH:mm" to the date already in the field: hour 7 and minute 5 give "
            // 07:05".
            textview.setText(textview.getText() + " " + String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute));
            // Resets to the begin field after each completed pick. The end field's click sets it
            // to false again each time.
            isStartDate = true;
        }
    }

    /**
     * Sends the command held in `action`. While the send runs, every command is marked blocked.
     * Afterwards the matching command shows a loading colour and polling restarts.
     */
    private class TaskExecutarComando extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            //Bloqueia ações
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through the handler, so the flags change on the main thread. They
                        // stay set until the next poll replaces `actions`.
                        for (Comando i : actions)
                            i.setBlocked(true);
                    }
                });
                super.onPreExecute();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            // Uses the user loaded in onCreate or by the latest poll, and the command chosen in
            // executarComando.
            return webService.executarComando(user.getId(), user.getDescUidRetorno(), user.getCustomerId(), vehicle.getIdDevice(), action.getCommandText(), action.getIdModelCommand());
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // A command matches only when both its model id and its command text equal the sent
            // command. Each match gets the loading colour and flag.
            for (Comando i : actions)
                if (i.getIdModelCommand() == action.getIdModelCommand() && i.getCommandText().equals(action.getCommandText())) {
                    Log.i("velotrack", "achou comando");
                    i.setButtonCollor("#68adde");
                    i.setLoading(true);
                }
            try{
                // A null result or a reply without "msg" throws here and is caught. The toast is
                // skipped, but the poll restart below still runs.
                final String business_msg = result.getString("msg");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The panel may have been closed while the command was sent.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), business_msg, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cancels the running poll and replaces it with a fresh 5000 ms poll that starts at
            // once. The closing handlers cancel whatever timer is stored here.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new TaskObterComandos().execute();
                }
            }, 0, 5000);
        // Redraws the list so the loading colour set above shows before the restarted poll
        // returns.
        actionAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private class TaskObterComandos extends AsyncTask<Void, Void, List<Comando>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Comando> doInBackground(Void... nothing) {
            // A task cancelled before it starts skips the network call.
            if(this.isCancelled()) return null;

            if (getArguments() != null) {
                // Each poll sets `vehicle` back to the argument object and reloads the user. This
                // replaces the cached vehicle chosen in onCreate.
                vehicle = (Veiculo) getArguments().getSerializable("veiculo");
                //Obtem usuário
                velotrackSession = VelotrackSession.getInstance(getActivity());
                user = velotrackSession.carregar();
            }
            // The whole list is replaced on every poll, on the main thread in onPostExecute, so the
            // adapter's count changes only with its notify. Blocked and loading flags set locally
            // last only until the next fetch returns.
            List<Comando> comandos = webService.obterComandos(user.getDescUidRetorno(), user.getCustomerId(), vehicle.getIdDevice());

            // Polling continues only while some fetched command reports loading. If none does, the
            // timer stops. Running a command starts it again in TaskExecutarComando.
            Boolean noneLoading = true;
            for (Comando i : comandos) {
                if(i.isLoading() == true){
                    noneLoading = false;
                    break;
                }
            }
            if (noneLoading && timer != null) {
                timer.cancel();
                timer.purge();
            }

            return comandos;
        }


        @Override
        protected void onPostExecute(List<Comando> result) {
            super.onPostExecute(result);
            if(this.isCancelled()) return;
            // Swapped on the main thread together with the notify. The adapter never sees the new
            // list without being told to redraw.
            actions = result;
            actionAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Position 0 is a fixed follow-vehicle item. Position p shows actions[p - 1].
     */
    private class ActionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.vehicle_action_item, parent, false);

            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppCompatTextView textView = (AppCompatTextView) holder.itemView.findViewById(R.id.text_view);
            // Positions from 1 on are commands. For example, with 3 commands the list has 4 items
            // and position 3 shows actions[2].
            if(position != 0) {
                final Comando comando = actions.get(position - 1);

                textView.setText(comando.getDescription());
                // An empty or missing colour leaves the background unchanged. Otherwise the text
                // must be a colour string that Color.parseColor accepts.
                if(comando.getButtonCollor() != null && !comando.getButtonCollor().equals(""))
                    textView.setBackgroundColor(Color.parseColor(comando.getButtonCollor()));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        executarComando(comando);
                    }
                });
            } else {
                textView.setBackgroundColor(Color.parseColor("#f5f5f5"));

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        // Only the vehicle code is passed to the host, which receives it through
                        // onFollowVehicle after this panel is removed.
                        data.putExtra("vehicle_code", vehicle.getVehicleCode());

                        PrincipalActivity activity = (PrincipalActivity) getActivity();

                        getFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down)
                                .remove(getFragmentManager().findFragmentById(R.id.fragment_container))
                                .commit();
                        callback.onFollowVehicle(data);
                        activity.vehicleFragmentIsShown = false;
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                    }
                });
                textView.setText("Seguir\nveículo");
            }
        }

        @Override
        public int getItemCount() {
            // The + 1 accounts for the fixed follow item at position 0.
            return actions.size() + 1;
        }
    }

}
