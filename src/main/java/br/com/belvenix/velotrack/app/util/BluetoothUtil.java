/*
 * Manages one Bluetooth connection to a tracking device and the text protocol spoken over it, with
 * all connection state in static fields behind a lazily created singleton. A caller sets the
 * address and password, then connect() resolves the device and starts ConnectThread, which opens
 * an insecure RFCOMM socket. On success, startConnectedThread grabs the streams, sends the
 * password line after a one-second pause, and starts ConnectedThread to read replies. The first
 * reply decides authentication: it either moves the state to connected, records version and IMEI,
 * asks for speed and starts HeartBeatBTThread, or tears the link down. Events go to the single
 * registered DeviceCallback, and command methods write only while the state is not STATE_NONE.
 */
package br.com.belvenix.velotrack.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.Models.InstallerOrderItem;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothUtil {

    /**
     * State values for mState; only these three are ever assigned. STATE_NONE means no usable link
     * and makes sendMessage drop every message.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final String NAME_SECURE = "BluetoothChatSecure";
    private static final String NAME_INSECURE = "BluetoothChatInsecure";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Socket and streams are shared static slots: the connect thread fills the socket,
     * startConnectedThread fills the streams, and disconectaSPP closes and clears all three.
     */
    private static BluetoothSocket mmSocket;
    private static BluetoothDevice mBluetoothDevice;
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private static InputStream mmInStream;
    private static OutputStream mmOutStream;
    /**
     * Starts empty and is reset to "" when the authentication reply carries no '/' separator.
     */
    private static String mImeiDevice = "";
    private static String mVersaoDispositivo;
    private static ConnectThread mThreadConnect;
    private static ConnectedThread mThreadConnected;
    private static HeartBeatBTThread mThreadHeartBeatBT;
    /**
     * True only from a successful authentication reply until the next failure, rejection or
     * connect() call.
     */
    private static boolean conectado;
    private static String mHostName;

    /**
     * Static even though it is set through instance setters, so every instance shares the address
     * and password.
     */
    private static String mEndereco;
    private static String mSenha;
    private static int mState;

    private static InstallerOrderItem mInstallerOrderItem;
    private static BluetoothUtil instance;
    /**
     * Per-instance tick counter, advanced about once a second by HeartBeatBTThread while
     * connected.
     */
    private long mCountHB = 0L;
    private static String dispositivoConectado ="";
    public long getCountHB(){
        return mCountHB;
    }

    public void setCountHB(long hb){
        this.mCountHB = hb;
    }

    private static final UUID MY_UUID_INSECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static boolean getConectado(){
    	return conectado;
    }

    /**
     * Hashes the string's bytes with MD5 and returns 32 lowercase hex digits. The loop restores
     * the leading zeros that BigInteger.toString(16) drops, e.g. a digest starting with byte 0x0a
     * yields 31 digits, and one '0' is prepended.
     */
    public static String getMD5(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public static String getVersaoDispositivo() {
        return mVersaoDispositivo;
    }

    public static void setVersaoDispositivo(String mVersaoDispositivo) {
        BluetoothUtil.mVersaoDispositivo = mVersaoDispositivo;
    }

    public static String getImeiDevice() {
        return mImeiDevice;
    }

    public static void setImeiDevice(String mImeiDevice) {
        BluetoothUtil.mImeiDevice = mImeiDevice;
    }

    /**
     * Creates the singleton only once and also resets the connected flag; later calls leave
     * existing state untouched.
     */
    public static void initInstance() {
        if (instance == null) {

            // Create a new instance
            instance = new BluetoothUtil();

            mState = STATE_NONE;
            conectado = false;
        }
    }

    /**
     * Has an effect only after ConnectedThread has been created; before that there is no thread to
     * cancel and nothing is closed.
     */
    public void desconectaBluetooth() {
        if (mThreadConnected != null) {
            mThreadConnected.cancel();
        }
    }
    // Member fields
    BluetoothDevice mDevice;
    private DeviceCallback deviceCallback;

    /**
     * Same lazy creation as initInstance, but without touching conectado.
     */
    public static BluetoothUtil getInstance() {
        if (instance == null) {
            instance = new BluetoothUtil();
            mState = STATE_NONE;
        }
        return instance;
    }

    public String getEndereco() {
        return mEndereco;
    }

    public void setEndereco(String endereco) {
        this.mEndereco = endereco;
    }

    public String getSenha() {
        return mSenha;
    }

    public void setSenha(String senha) {
        this.mSenha = senha;
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Closes input, output and socket in that order, clearing each slot even when close fails;
     * only a socket close failure is reported, as error 121.
     */
    public void disconectaSPP() {
        if (mmInStream != null) {
            try {
                mmInStream.close();
            } catch (Exception ex) {
            } finally {
                mmInStream = null;
            }
        }

        if (mmOutStream != null) {
            try {
                mmOutStream.close();
            } catch (Exception ex) {
            } finally {
                mmOutStream = null;
            }
        }

        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (Exception ex) {
                if (deviceCallback != null)
                    deviceCallback.onError(121); // falha ao desconectar do bluetooth
            } finally {
                mmSocket = null;
            }
        }
    }

    /**
     * Runs on the connect thread right after a successful connect. If the streams can't be
     * obtained, error 122 is reported and both slots become null, so the reader thread stops at
     * once on its null input check.
     */
    public void startConnectedThread() {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = getMmSocket().getInputStream();
            tmpOut = getMmSocket().getOutputStream();
        } catch (IOException e) {
            Log.e("BLUETOOTH", "temp sockets not created", e);
            if (deviceCallback != null)
                deviceCallback.onError(122); // falha ao se conectar no dispositivo. Error ao inicializar o dispositivo
        }

        setMmInStream(tmpIn);
        setMmOutStream(tmpOut);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits one second before sending the password; the state is still
                    // STATE_CONNECTING here, which is what lets sendMessage write it.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The password line ends with a newline; the reader then treats the next message
                // as the authentication reply.
                sendMessage("BTSENHA: " + getSenha() + "\n");

                mThreadConnected = new ConnectedThread();
                mThreadConnected.start();
            }
        }).start();
    }

    public InputStream getMmInStream() {
        return mmInStream;
    }

    public void setMmInStream(InputStream mmInStream) {
        this.mmInStream = mmInStream;
    }

    public BluetoothSocket getMmSocket() {
        return mmSocket;
    }

    public void setMmSocket(BluetoothSocket mmSocket) {
        this.mmSocket = mmSocket;
    }

    public OutputStream getMmOutStream() {
        return mmOutStream;
    }

    public void setMmOutStream(OutputStream mmOutStream) {
        this.mmOutStream = mmOutStream;
    }

    public void setInstallerOrderItem(InstallerOrderItem installerOrderItem) {
        mInstallerOrderItem = installerOrderItem;
    }

    public static InstallerOrderItem getInstallerOrderItem() {
        return mInstallerOrderItem;
    }

    public void setDeviceCallback(DeviceCallback dc) {
        deviceCallback = dc;
    }

    public void removeDeviceCallback() {
        deviceCallback = null;
    }

    /**
     * Opens the socket to mDevice, which connect() must set before constructing this thread.
     */
    private class ConnectThread extends Thread {

        public ConnectThread() {
            BluetoothSocket tmp = null;
            try {
                tmp = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setMmSocket(tmp);
        }

        @Override
        public void run() {

            // Marca o dispositivo como conectando
            mState = STATE_CONNECTING;

            // Discovery is cancelled first because an ongoing scan slows down a connection
            // attempt.
            mBluetoothAdapter.cancelDiscovery();
            // Make a connection to the BluetoothSocket
            try {
                // The constructor leaves no socket when it can't create one, e.g. with Bluetooth off.
                if (getMmSocket() == null) throw new IOException("socket not created");
                getMmSocket().connect();
                if (deviceCallback != null)
                    deviceCallback.onDeviceConnected(mDevice);
            } catch (IOException e) {
                e.printStackTrace();

                // Close the socket
                if (mState == STATE_CONNECTING) {
                    // On a failed attempt the state is reset, whatever was opened is closed, and
                    // onConnectError is reported; the reader thread is never started.
                    mState = STATE_NONE;
                    disconectaSPP();
                    conectado = false;
                }

                if (deviceCallback != null)
                    deviceCallback.onConnectError(mDevice, e.getMessage());

                return;
            }

            synchronized (this) {
                mThreadConnect = null;
            }
            // Continues on this same thread to set up the streams and the reader.
            startConnectedThread();
        }

    }

    /**
     * Reader loop: each chunk read is handed to the callback as JSON or plain text and then
     * checked against the protocol; any exception ends the loop with a disconnect.
     */
    public class ConnectedThread extends Thread {

        @Override
        public void run() {
            Log.i("BLUETOOTH", "BEGIN mConnectedThread");
            int bytes;

            while (true) {
                try {
                    // Read from the InputStream
                    if (mmInStream == null) {
                        // Estado como Nenhum
                        mState = STATE_NONE;
                        // The input stream was cleared, for example by cancel, a rejected reply or
                        // a failed setup, so the loop ends without a callback.
                        conectado = false;
                        break;
                    }

                    byte[] buffer = new byte[1024];
                    // Reads at most 1023 bytes so the terminator write below stays within the
                    // 1024-byte buffer. At end of stream read returns -1, the index write throws,
                    // and the catch below disconnects.
                    bytes = mmInStream.read(buffer, 0, buffer.length - 1);
                    buffer[bytes] = 0; // coloca zero no final
                    String readMessage = new String(buffer, 0, bytes, "UTF-8");

                    if (deviceCallback != null) {
                        try {
                            // A chunk that parses as a JSON object goes to onResponse; anything
                            // else, including partial JSON, goes to onMessage trimmed.
                            JSONObject json = new JSONObject(readMessage);
                            BluetoothResponse br = new BluetoothResponse(json);
                            deviceCallback.onResponse(br);
                        } catch (Throwable e) {
                            deviceCallback.onMessage(readMessage.trim());
                        }
                    }

                    Log.d("BLUETOOTH", readMessage);

                    boolean bProcesso = true;
                    if (mState == STATE_CONNECTING) {
                        // The authentication reply is parsed as "BT+AUTENTICADO:", then the
                        // version up to the first '*', then the IMEI up to the first '/'. E.g.
                        // "BT+AUTENTICADO:V1*123/" gives version "V1" and IMEI "123".
                        if (readMessage.length() >= 15 && readMessage.substring(0, 15).equals("BT+AUTENTICADO:")) {
                            mState = STATE_CONNECTED;
                            setVersaoDispositivo(readMessage.substring(15, readMessage.indexOf("*")));
                            conectado = true;
                            if (readMessage.indexOf("/") >= 0) {
                                setImeiDevice(readMessage.substring(readMessage.indexOf("*") + 1, readMessage.indexOf("/")));
                            } else {
                                setImeiDevice("");
                            }
                            // Speed is requested right after authentication, then the heartbeat
                            // thread starts; both rely on mState already being STATE_CONNECTED.
                            askSpeed();
                            mThreadHeartBeatBT = new HeartBeatBTThread();
                            mThreadHeartBeatBT.start();
                        } else if (readMessage.length() >= 8 && readMessage.substring(0, 8).equals("BT+ERRO1")) {
                            // Estado como Nenhum
                            mState = STATE_NONE;
                            conectado = false;
                            if (deviceCallback != null)
                                deviceCallback.onDeviceDisconnected(mDevice, readMessage);
                            break;
                        } else {
                            // Estado como Nenhum
                            mState = STATE_NONE;
                            // Any other first reply rejects the link; closing the streams makes
                            // the next loop pass stop on the null input check.
                            disconectaSPP();
                        }
                    } else if (mState == STATE_CONNECTED) {
                        if (readMessage.length() > 9 && readMessage.substring(0, 9).equals("OK/PARAM/")) {
                            bProcesso = false;
                        }
                        if (readMessage.length() > 9 && readMessage.substring(0, 9).equals("OK/PORTA/")) {
                            bProcesso = false;
                        }

                        if (readMessage.length() >= 27) {
                            if (readMessage.substring(0, 12).equals("OK/PARAM/69/")) {
                            }
                        }

                        if (bProcesso) {
                            if (readMessage.length() > 5 && readMessage.substring(0, 5).equals("+RET:")) {
                                String codigo = readMessage.substring(5, readMessage.length());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Estado como Nenhum
                    mState = STATE_NONE;
                    // Any read or parse failure lands here: the link is closed, and the
                    // disconnection is reported to the callback when one is set.
                    try {
                        disconectaSPP();

                    } catch (Exception ex) {

                        if (deviceCallback != null)
                            deviceCallback.onConnectError(mDevice, ex.getMessage());
                    }
                    conectado = false;
                    if (deviceCallback != null)
                        deviceCallback.onDeviceDisconnected(mDevice, e.getMessage());
                    break;
                }
            }

            synchronized (this) {
                mThreadConnected = null;
            }

        }

        /**
         * Closes the shared streams and socket, which makes the blocked read in run fail and leave
         * the loop through its catch, then clears the thread references.
         */
        private void cancel() {
            disconectaSPP();

            synchronized (this) {
                mThreadConnected = null;
                mThreadConnect = null;
                mThreadHeartBeatBT = null;
            }
        }
    }

    /**
     * Write failures are only logged; callers are not told whether the bytes went out.
     */
    private void enviaSocket(byte[] buffer){
        try {
            if(mmOutStream != null) {
                mmOutStream.write(buffer);
            }else
                Log.e("BLUETOOTH", "Exception during enviaSocket!!");
        } catch (IOException e) {
            Log.e("BLUETOOTH", "Exception during enviaSocket", e);
        }
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean isTurnedOn() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }

        return false;
    }

    /**
     * getRemoteDevice rejects a malformed address with an exception, reported as onConnectError
     * with a null device. conectado stays false until authentication succeeds.
     */
    public void connect() {
        conectado = false;
        try {
            mDevice = mBluetoothAdapter.getRemoteDevice(getEndereco());
            mThreadConnect = new ConnectThread();
            mThreadConnect.start();
        }catch (Exception ex){
            if (deviceCallback != null)
                deviceCallback.onConnectError(null, ex.getMessage());
        }
    }

    /**
     * Drops the message and clears the connected flag when there is no link; empty strings are
     * never written. Text goes out in the platform default charset.
     */
    private synchronized void sendMessage(String message, int tipoLog, String descricaoTermo) {
        // Verificando se estamos conectados ainda
        if (mState == STATE_NONE) {
            conectado = false;
            return;
        }
        // Verificaos se tem uma mensagem a ser enviada
        if (message.length() > 0) {
            // Manda a mensagem
            enviaSocket(message.getBytes());
        }
    }

    private synchronized void sendMessage(String message) {
        sendMessage(message, 0, "");
    }

    private class HeartBeatBTThread extends Thread {
        @Override
        public void run() {
            // Envia um heartbeat a cada 60 segundos enquanto conectado
            while (mState == STATE_CONNECTED) {
                // The counter ticks about once per second, so a heartbeat goes out each time it
                // reaches a multiple of 60, e.g. "HeartBeat=60", then "HeartBeat=120". The loop
                // ends once the state leaves STATE_CONNECTED.
                mCountHB++;
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mCountHB % 60 == 0) {
                    if(mState == STATE_CONNECTED) {
                        sendMessage("HeartBeat=" + mCountHB);
                    }
                }
            }

        }
    }


    public enum Step {
        LOGIN,
        MESSAGE,
        BLOCK,
        OK_BLOCK
    }

    /**
     * Answers a password challenge using the text after the first '/' of response, padded with a
     * space on each side and wrapped in fixed strings. That text is hashed with getMD5, and the
     * first 10 hex digits are sent after "BTCSENHA: ". With no '/', indexOf gives -1, so the whole
     * response is used.
     */
    public void loginDevice(String response){
        String imei = response.substring(response.indexOf("/")+1);
        String senha1 = "oIbAf", senha2 = "XbXx", senha3 = "xBxCx";
        imei = " "+imei+" ";
        imei = (senha1+senha2+imei+senha3);
        String md5 = getMD5(imei);
        md5 = md5.substring(0, 10);
        sendMessage("BTCSENHA: "+md5);
    }
    /**
     * These command strings are sent as-is, without the trailing newline the password line has;
     * replies arrive through the reader loop.
     */
    public void askBlockStatus(){
        String cmd = "AT+CRWP=9,54,8";
        sendMessage(cmd);
    }

    public void block(){
        String cmd = "AT+CRWP=9,71,1,1";
        sendMessage(cmd);
    }

    public void unblock(){
        String cmd = "AT+CRWP=9,71,1,0";
        sendMessage(cmd);
    }

    public void askSpeed(){
        String cmd = "AT+CRWP=9,119,1";
        sendMessage(cmd);
    }

    /**
     * Same command as askSpeed with the last argument 0 instead of 1.
     */
    public void stopSpeed(){
        String cmd = "AT+CRWP=9,119,0";
        sendMessage(cmd);
    }

    public void simulateVoice(){
        String cmd = "AT+CRWP=9,120,161";
        sendMessage(cmd);
    }
}
