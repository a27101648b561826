/*
 * Wraps the app's REST calls to its tracking server: login, first-login password setup, password
 * recovery, vehicle positions and sensor data, fences, coordinate history, alerts, commands,
 * points of interest, trips, company contacts, splash data and push token registration. One shared
 * instance, obtained through getInstance, keeps the application Context and a single HttpParams
 * holding the connection and read timeouts. Each call builds a fresh DefaultHttpClient from those
 * params, adds JSON and identifying headers (usually including the session uid), and runs
 * synchronously; responseToString then reads the body. Most read calls pass the status to
 * checkStatusCode, which ends the session and opens LoginActivity on 401, 406 or 408, and then
 * parse a 200 body into model objects. Calls block, so they must run off the main thread; many
 * rethrow UnknownHostException, while other failures are printed and become empty lists, null,
 * false or an empty JSONObject.
 */
package br.com.belvenix.velotrack.app.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import br.com.belvenix.velotrack.app.Models.CompanyContacts;
import br.com.belvenix.velotrack.app.Models.MenuItem;
import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.Models.PointInterest;
import br.com.belvenix.velotrack.app.Models.RecoverPasswordResponse;
import br.com.belvenix.velotrack.app.Models.Splash;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.activities.AlertaSilenciarActivity;
import br.com.belvenix.velotrack.app.activities.AlertasActivity;
import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.bean.AlertDeactivation;
import br.com.belvenix.velotrack.app.bean.AlertMotive;
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Cerca;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Coordinate;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.MD5;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method builds its client, request and result in local variables. Across calls, the
 * methods only read the URL templates, the header constants, the Context and the shared
 * HttpParams.
 */
public class WebServiceVelotrack {

    /**
     * The single shared instance. getInstance creates it lazily on first use, and it then lives as
     * long as the class is loaded.
     */
    private static WebServiceVelotrack instance;
    /**
     * The base address is read once, at construction, from the velotrack.host system property,
     * with a built-in fallback. Every endpoint, whether formatted from a template below or
     * concatenated inline, begins with this value.
     */
    private String HOST = System.getProperty("velotrack.host", "https://api.tracker.example/api/index.php");
    /**
     * Each template is filled by String.format, and its first %s is always HOST. For example,
     * URL_POSITIONS with cliente 42 yields HOST followed by "/mobile/42/positionv2". A %s slot
     * accepts any argument, so numeric ids are inserted through their toString.
     */
    private String URL_LOGIN = "%s/mobile/login";
    /**
     * Templates that use %d accept only integral arguments. Passing a String to one of them throws
     * IllegalFormatConversionException, which the calling method's catch turns into an empty
     * result.
     */
    private String URL_ULTIMAS_POSICOES = "%s/customer/%d/current-position";
    private String URL_COMANDOS = "%s/customer/%d/devices/%d/model-command";
    private String URL_ENVIAR_COMANDO = "%s/customer/%d/devices/%d/commands";
    private String URL_COORDINATES = "%s/customer/%d/device/%d/coordinates";
    /**
     * Unlike the customer templates, these mobile templates put the customer id in the second slot
     * through %s. They are filled from long values by positions and fences.
     */
    private String URL_POSITIONS = "%s/mobile/%s/positionv2";
    private String URL_FENCES = "%s/mobile/%s/fence";
    private String URL_ALERTS = "%s/customer/%s/alerts";
    /**
     * URL_ALERT and URL_SET_ALERT_AS_READED resolve to the same path. alerta reads from it with
     * GET, and marcaAlertaComoLido writes to it with PUT.
     */
    private String URL_ALERT = "%s/customer/%s/alerts/%s";
    private String URL_SET_ALERT_AS_READED = "%s/customer/%s/alerts/%s";
    private String URL_ALERT_MOTIVES = "%s/customer/%s/alertMotive";
    private String URL_ALERT_DEACTIVATION = "%s/customer/%s/alertDeactivation";
    /**
     * Info and the sensor templates take the customer id, then the device id, then (for the sensor
     * templates) the model number, all through %s.
     */
    private String URL_INFO = "%s/mobile/%s/device/%s";
    private String URL_SMC = "%s/mobile/%s/device/%s/smc/%s";
    private String URL_BATTERY = "%s/mobile/%s/device/%s/battery/%s";
    private String URL_SMPT = "%s/mobile/%s/device/%s/smpt/%s";
    private String URL_DIGITAL = "%s/mobile/%s/device/%s/digital/%s";
    private String URL_ANALOG = "%s/mobile/%s/device/%s/analog/%s";
    private String URL_TEMPERATURE = "%s/mobile/%s/device/%s/temperature/%s";
    private String URL_REGISTER_SNS = "%s/mobile/%s/register-sns"; //idcustomer
    /**
     * The token and untoken templates are filled with the user id, not the customer id, by
     * registraToken and unregisterToken.
     */
    private String URL_REGISTER_TOKEN = "%s/mobile/%s/token";
    private String URL_UNREGISTER_TOKEN = "%s/mobile/%s/untoken";
    /**
     * URL_TRIP receives its device and date filters as a query string appended by getTrips.
     * URL_TRIP_COORDINATE takes the trip id as its third slot.
     */
    private String URL_TRIP =  "%s/mobile/%s/trip-device";
    private String URL_TRIP_COORDINATE =  "%s/mobile/%s/trip-device/%s/coordinates";
    /**
     * This value, in milliseconds, is applied as both the connection timeout and the socket read
     * timeout. A request can therefore wait up to 25 seconds to connect and up to 25 seconds
     * between received packets.
     */
    private int TIMEOUT = 25000;
    /**
     * Sent as the "browser" header on requests that carry headers. Login also sends it as
     * desc_useragent inside its JSON body.
     */
    private String BROWSER = "Android";
    /**
     * A fixed browser-style User-Agent value. Every method that sets headers sends it;
     * recoverPassword and sendRecoverPassword send no headers at all.
     */
    private String USER_AGENT = "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.66 Safari/537.36";
    /**
     * The Context passed to the first getInstance call. It is used to reach VelotrackSession,
     * start LoginActivity, show toasts and read the package name for the splash endpoint.
     */
    private Context context;
    /**
     * Shared by every client built from the field. Many methods re-apply TIMEOUT to it before a
     * request, which writes the same values it already holds.
     */
    private HttpParams httpParams;

    /**
     * Private, so getInstance is the only way to obtain an instance. The timeouts set here apply
     * to every client later built from httpParams.
     */
    private WebServiceVelotrack(final Context pContext) {
        this.context = pContext;
        Log.i("velotrack", "instance of "+this.context.toString());

        // The params are built once and reused, so changing TIMEOUT after construction only takes
        // effect in methods that re-apply it or create their own params.
        httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Creates the instance on the first call only. Later calls return that same object and ignore
     * their argument, so the Context stored is always the one from the very first call.
     */
    public static WebServiceVelotrack getInstance(final Context pContext) {
        if (instance == null) {
            instance = new WebServiceVelotrack(pContext);
        }
        return instance;
    }

    public void stopAll() {

    }

    /**
     * Authenticates without sending the password itself. The body carries the email, a timestamp
     * and a digest that combines the email, the password's hex MD5 and that same timestamp. On 200
     * the body becomes a Usuario, which is stored in VelotrackSession and returned. Any other
     * status, or a failure other than an unknown host, returns null.
     */
    public Usuario login(final String usuario, final String senha) throws NetworkOnMainThreadException, UnknownHostException {
        Usuario user = null;

        // One millisecond reading feeds both the digest input (uid) and desc_data, so the server
        // receives the exact timestamp that was hashed.
        long now = Calendar.getInstance().getTimeInMillis();
        String uid = String.valueOf(now);
        String hash = MD5.parse(senha);
        // Left-pads the password digest with zeros to 32 characters. A 30-character result gains
        // two leading zeros, and a 32-character result is left unchanged, so the digest is always
        // the fixed-width hex form.
        while (hash.length()<32)
            hash = "0" + hash;
        String descUid = MD5.parse(usuario.trim() + ":" + hash + ":" + uid);
        String descData = String.valueOf(now);

        try {
            JSONObject dados = new JSONObject();

            dados.put("desc_uid", descUid);
            dados.put("desc_data", descData);
            dados.put("desc_useragent", BROWSER);
            dados.put("email", usuario);

            String jsonDados = dados.toString();

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_LOGIN, HOST);
            HttpPost post = new HttpPost(url);
            // No charset is given for this entity, so the library's default encoding applies,
            // unlike the requests here that pass "UTF-8" explicitly.
            post.setEntity(new StringEntity(jsonDados));
            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("browser", BROWSER);
            post.addHeader("User-Agent", USER_AGENT);
            HttpResponse response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();

            // The body is read before the status is tested, so the response stream is consumed
            // whatever the status.
            String json = responseToString(response);
            if (statusCode == 200) {
                JSONObject jobUser = new JSONObject(json);
                user = new Usuario(jobUser);

                // Storing the user here lets later calls load it from the session; positions, for
                // example, does so on a 401.
                VelotrackSession.getInstance(getContext()).guardar(user);
            }
        } catch(UnknownHostException e) {
            // A new exception is rethrown with only the original message, so callers can tell a
            // name-resolution failure apart from the other errors swallowed below. The original
            // stack trace is not carried over.
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // Null means the login failed for any reason other than an unknown host: a non-200 status,
        // a network error or an unparseable body.
        return user;
    }

    /**
     * Sets the password for a first login, identified by hashToken. It builds the same timestamped
     * digest as login from the email and the new password. Unlike login, it sends the plain
     * password and its confirmation in the body, and it omits the email field.
     */
    public boolean createNewPasswordWhenFirstLogin(String password, String confirmPassword, String email, String hashToken) throws NetworkOnMainThreadException, UnknownHostException {
        boolean sendResponse = false;

        // desc_uid is MD5( LOGIN : MD5(PASS) : TIMESTAMP ), with the timestamp in milliseconds
        long now = Calendar.getInstance().getTimeInMillis();
        String uid = String.valueOf(now);
        String hash = MD5.parse(password);
        while (hash.length()<32)
            hash = "0" + hash;
        // The email is trimmed for the digest only; no email field goes into this request body.
        String descUid = MD5.parse(email.trim() + ":" + hash + ":" + uid);
        String descData = String.valueOf(now);

        try {
            JSONObject dados = new JSONObject();

            dados.put("desc_uid", descUid);
            dados.put("desc_data", descData);
            dados.put("desc_useragent", BROWSER);

            dados.put("password",password);
            dados.put("password_confirmation",confirmPassword);

            String jsonDados = dados.toString();

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // Concatenated rather than formatted, so hashToken goes into the path as given, with
            // no encoding.
            String url = HOST + "/create-new-password/" + hashToken;
            HttpPost post = new HttpPost(url);
            // The explicit UTF-8 charset keeps non-ASCII characters in the passwords intact on the
            // wire.
            post.setEntity(new StringEntity(jsonDados, "UTF-8"));
            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("browser", BROWSER);
            post.addHeader("User-Agent", USER_AGENT);
            HttpResponse response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();

            String json = responseToString(response);

            // Success also requires the body to parse as a JSON object. A 200 with a non-object
            // body throws before the flag is set, and the method then returns false.
            if (statusCode == 200) {
                JSONObject jobUser = new JSONObject(json);
                sendResponse = true;
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        // True only for a 200 whose body parsed. Other statuses and swallowed errors give false,
        // while an unknown host is rethrown instead.
        return sendResponse;
    }

    //pega JSON de ultimas posicoes
    public List<Veiculo> positions(final String uid, final long cliente) throws NetworkOnMainThreadException, UnknownHostException {
        // Fetches the latest position of every vehicle for a customer and caches each one in
        // SessionCache. Null means the server refused the customer with 401. An empty list covers
        // every other non-200 status or error, apart from an unknown host, which is rethrown.
        List<Veiculo> veiculos = new ArrayList<Veiculo>();
        try {
            // Re-applies the timeouts already set in the constructor; the values do not change.
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // The customer id fills a %s slot, so 42 produces "/mobile/42/positionv2" after HOST.
            String url = String.format(URL_POSITIONS, HOST, cliente);
            HttpGet http = new HttpGet(url);

            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            // The session uid travels in this custom header. Every authenticated endpoint in this
            // class relies on it.
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();


            // This method does not call checkStatusCode, so a 401 here does not end the session or
            // open LoginActivity. It updates the stored user instead.
            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);


                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObj = arr.getJSONObject(i);
                    Veiculo v = new Veiculo(jsonObj);
                    // Each vehicle is cached as soon as it is parsed. If a later element fails to
                    // parse, the vehicles cached so far stay in SessionCache while the method
                    // returns only a partial list.
                    SessionCache.getInstance().putVeiculo(v);
                    veiculos.add(v);
                }
            } else if (statusCode ==  401) {
                // The 401 body is expected to carry customer_active and customer_message. If
                // either key is missing, getBoolean or getString throws, and the method returns
                // the empty list instead of null.
                JSONObject jsonObj;
                //login bloqueado ou cancelado
                String json = responseToString(response);
                jsonObj = new JSONObject(json);

                VelotrackSession session = VelotrackSession.getInstance(getContext());
                // Marks the stored user as active or inactive, with the server's message, and
                // saves it back, so screens reading the session can show why access stopped.
                Usuario usuario = session.carregar();
                usuario.setActive(jsonObj.getBoolean("customer_active"));
                usuario.setLoginMessage(jsonObj.getString("customer_message"));
                session.guardar(usuario);

                // The null return lets callers tell a refused customer apart from a list that is
                // merely empty.
                return null;
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch(Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        // Returns the parsed vehicles on 200, or an empty list for other statuses and swallowed
        // errors.
        return veiculos;
    }

    public List<Cerca> fences(final String uid, final long cliente) throws NetworkOnMainThreadException, UnknownHostException {
        // Loads the customer's fences. A 200 body must be a JSON array of fence objects; any other
        // status, after checkStatusCode has reacted to it, yields an empty list.
        List<Cerca> cercas = new ArrayList<Cerca>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_FENCES, HOST, cliente);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);

            int statusCode = response.getStatusLine().getStatusCode();

            // checkStatusCode runs before the body is examined, so a 401, 406 or 408 logs the user
            // out even though this method still returns normally.
            checkStatusCode(statusCode);

            String json;
            // For non-200 statuses the body is never read.
            if (statusCode == 200) {
                json = responseToString(response);
                Log.i("velotrack", json);

                JSONArray cercasJson = new JSONArray(json);
                for (int i = 0; i < cercasJson.length(); i++) {
                    JSONObject jsonObj = cercasJson.getJSONObject(i);
                    cercas.add(new Cerca(jsonObj));
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return cercas;
    }

    public List<Coordinate> coordinates(final String uid, final long cliente, final long veiculo, String dataInicio, String horaInicio, String dataFim, String horaFim) throws NetworkOnMainThreadException, UnknownHostException {
        // Fetches a vehicle's coordinate history between a start and an end. Dates and times are
        // sent separately, as the caller's strings, in the mobile scenario.
        List<Coordinate> coordinates = new ArrayList<Coordinate>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // The four values are appended as given, with no encoding, so callers must pass them
            // already in a URL-safe form. A value with a space makes the HttpGet constructor
            // throw, and the method then returns an empty list.
            String params = "?scenario=mobile"
                    + "&dthr_inicio=" + dataInicio
                    + "&hora_inicio=" + horaInicio
                    + "&dthr_fim=" + dataFim
                    + "&hora_fim=" + horaFim;

            // cliente and veiculo are both longs, which the %d slots of this template require.
            String url = String.format(URL_COORDINATES, HOST, cliente, veiculo) + params;
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);

            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            String json;
            if (statusCode == 200) {
                json = responseToString(response);
                Log.i("coordinates", json);
                JSONArray coordinatesJson = new JSONArray(json);
                for (int i = 0; i < coordinatesJson.length(); i++) {
                    JSONObject jsonObj = coordinatesJson.getJSONObject(i);
                    coordinates.add(new Coordinate(jsonObj));
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return coordinates;
    }

    public List<Alerta> alertas(final String uid, final long iduser, final long cliente) throws NetworkOnMainThreadException, UnknownHostException {
        // Lists a customer's alerts for one user. The user goes in the query, and the language
        // from AppHelper goes in a "lang" header.
        List<Alerta> alertas = new ArrayList<Alerta>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // For iduser 7 the query is "?iduser=7&scenario=mobile".
            String params = "?iduser=" + iduser + "&scenario=mobile";

            String url = String.format(URL_ALERTS, HOST, cliente);
            String endpoint = url + params;

            Log.d(AlertasActivity.TAG, "URL ALERTAS: " + endpoint);

            HttpGet http = new HttpGet(endpoint);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);

            String lang = AppHelper.getLang();
            http.addHeader("lang", lang);

            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            String json;
            if (statusCode == 200) {
                json = responseToString(response);
                Log.i(AlertasActivity.TAG, json);
                // A 200 body that is not a JSON array throws here, and the method returns whatever
                // alerts were added before the failure, which is none.
                JSONArray alertsJson = new JSONArray(json);
                for (int i = 0; i < alertsJson.length(); i++) {
                    JSONObject jsonObj = alertsJson.getJSONObject(i);
                    alertas.add(new Alerta(jsonObj));
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return alertas;
    }

    public Alerta alerta(final String uid, final long iduser, final long cliente, final long idalert) throws NetworkOnMainThreadException, UnknownHostException {
        // Fetches one alert by id. The endpoint answers with an array, and only its first element
        // is used.
        Alerta alerta = null;
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // cliente and idalert fill %s slots, so no numeric conversion error can occur here.
            String url = String.format(URL_ALERT, HOST, cliente, idalert);

            String params = "?scenario=mobile";

            String endpoint = url + params;
            Log.d(AlertasActivity.TAG, "URL ALERTAS: " + endpoint);
            HttpGet http = new HttpGet(endpoint);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);

            String lang = AppHelper.getLang();
            http.addHeader("lang", lang);

            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            String json;
            if (statusCode == 200) {
                json = responseToString(response);
                Log.i(AlertasActivity.TAG, json);
                JSONArray alertsJson = new JSONArray(json);
                // An empty array makes get(0) throw JSONException, so the method returns null, the
                // same as for a non-200 status.
                alerta = new Alerta((JSONObject) alertsJson.get(0));
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return alerta;
    }

    public JSONObject saveAlertDeactivation(final String uid, final long customerId, final AlertDeactivation ad) {

        // Returns an object with "erro" and "msg", where erro is false only on 200. If an
        // exception occurs, the object comes back with neither key, so callers cannot rely on
        // "erro" being present.
        JSONObject ret = new JSONObject();
        try {
            // The AlertDeactivation serializes itself; the request body is exactly what its
            // getJson returns.
            String jsonDados = ad.getJson().toString();
            Log.d(AlertaSilenciarActivity.TAG, jsonDados);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_ALERT_DEACTIVATION, HOST, customerId);

            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(jsonDados, "UTF-8"));
            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("browser", this.BROWSER);
            post.addHeader("User-Agent", this.USER_AGENT);
            post.addHeader("uid", uid);
            String lang = AppHelper.getLang();
            post.addHeader("lang", lang);
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.d(AlertaSilenciarActivity.TAG, "RESULT: " + Integer.toString(statusCode));
            // Only 200 counts as success; any other status, including other 2xx codes, fills in
            // the failure message.
            if (statusCode == 200) {
                ret.put("erro", false);
                ret.put("msg", "O alerta foi silenciado com sucesso.");
            } else {
                ret.put("erro", true);
                ret.put("msg", "Falha ao silenciar o alerta.");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public List<AlertMotive> alertMotives(final String uid, final long iduser, final long customerId) throws NetworkOnMainThreadException, UnknownHostException {
        // Loads the reasons a user can pick when silencing an alert, in the requested language.
        List<AlertMotive> motives = new ArrayList<AlertMotive>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_ALERT_MOTIVES, HOST, customerId);

            String params = "?&scenario=mobile";

            String endpoint = url + params;
            Log.d(AlertasActivity.TAG, "URL MOTIVOS DO ALERTA: " + endpoint);
            HttpGet http = new HttpGet(endpoint);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            String lang = AppHelper.getLang();
            http.addHeader("lang", lang);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            String json;
            if (statusCode == 200) {
                json = responseToString(response);
                Log.i(AlertaSilenciarActivity.TAG, json);
                JSONArray motivesJson = new JSONArray(json);
                for (int i = 0; i < motivesJson.length(); i++) {
                    JSONObject jsonObj = motivesJson.getJSONObject(i);
                    motives.add(new AlertMotive(jsonObj));
                }
            }
        } catch (UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return motives;
    }

    public void marcaAlertaComoLido(Long idalert, Long iduser, Long idcustomer, String uid) throws NetworkOnMainThreadException, UnknownHostException
    {
        ////MARCA ALERTA COMO LIDO
        try {
            // The PUT body repeats the alert id that is also in the path, together with the user
            // id.
            JSONObject json = new JSONObject();
            json.put("idalert", idalert);
            json.put("iduser", iduser);

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_SET_ALERT_AS_READED, HOST, idcustomer, idalert);
            HttpPut httpPUT = new HttpPut(url);
            String jsonDados = json.toString();

            httpPUT.setEntity(new StringEntity(jsonDados));
            httpPUT.addHeader("Accept", "application/json");
            httpPUT.addHeader("Content-Type", "application/json");
            httpPUT.addHeader("browser", this.BROWSER);
            httpPUT.addHeader("User-Agent", this.USER_AGENT);
            httpPUT.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpPUT);
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is only logged; this method reports no outcome to its caller.
            String responseString = responseToString(response);
            Log.d("WebServiceVelotrack","Response to Set Alert as Readead: " + responseString);
        }
        catch (Exception e){
            Log.d("WebServiceVelotrack",e.getMessage());
        }
    }

    /**
     * Refreshes a Veiculo in place from the device endpoint and stores it again in SessionCache.
     * Returns true only on 200; the body of any other status is logged.
     */
    public boolean info(final String uid, final long cliente, final long veiculo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_INFO, HOST, cliente, veiculo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);
                JSONObject jsonObj = new JSONObject(json);
                // The Veiculo passed in is mutated, so the caller's object and the cached one both
                // reflect the new data.
                v.update(jsonObj);
                SessionCache.getInstance().putVeiculo(v);
                return true;
            } else {
                // Here the body is read only for logging, after checkStatusCode has already
                // reacted to the status.
                Log.i("velotrack", responseToString(response));
            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Refreshes a Veiculo from its transaction endpoint. The transaction id from v goes both into
     * the path and into the idtransaction query parameter, and the body is an array whose elements
     * are applied to v in order.
     */
    public boolean deviceInfo(final String uid, final long iduser, final long cliente, final long veiculo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String templateUrl = "%s/mobile/%s/transaction/%s";
            // The path's customer and transaction slots are filled with %s, so the resulting URL
            // uses whatever getIdTransaction returns, converted to text.
            String url = String.format(templateUrl, HOST, cliente, v.getIdTransaction());
            HttpGet http = new HttpGet(url.concat("?idtransaction="+v.getIdTransaction()));
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);
                for (int i = 0; i < jsonArrayResults.length(); i++) {
                    // Each element is read back as text and parsed again, which works both when it
                    // is a JSON object and when it is a string holding JSON.
                    JSONObject jsonObj = new JSONObject(jsonArrayResults.getString(i));
                    v.update(jsonObj);
                    SessionCache.getInstance().putVeiculo(v);
                }
                // True for any 200, even when the array is empty and v was left untouched.
                return true;
            } else {
                Log.i("velotrack", responseToString(response));
            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches SMC readings for a device model. The JSON array is wrapped under the key "smc"
     * before being applied, so v.update receives an object rather than a bare array.
     */
    public boolean smc(final String uid, final long cliente, final long veiculo, final int modelo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_SMC, HOST, cliente, veiculo, modelo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {

                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);

                //list
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);

                //obj
                JSONObject jsonObjUpdate = new JSONObject();
                // A body [{...},{...}] becomes {"smc":[{...},{...}]}, the form in which update
                // receives it.
                jsonObjUpdate.put("smc", jsonArrayResults);

                v.update(jsonObjUpdate);
                SessionCache.getInstance().putVeiculo(v);
                // Non-200 statuses return false without reading or logging the body, unlike info
                // and deviceInfo.
                return true;

            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as smc, but reading battery data, which is wrapped under the key "battery".
     */
    public boolean battery(final String uid, final long cliente, final long veiculo, final int modelo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_BATTERY, HOST, cliente, veiculo, modelo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {

                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);

                //list
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);

                //obj
                JSONObject jsonObjUpdate = new JSONObject();
                // The key chosen here tells update which section of the vehicle the array belongs
                // to.
                jsonObjUpdate.put("battery", jsonArrayResults);

                v.update(jsonObjUpdate);
                SessionCache.getInstance().putVeiculo(v);
                return true;

            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as smc, but reading digital input data, which is wrapped under the key "digital".
     */
    public boolean digital(final String uid, final long cliente, final long veiculo, final int modelo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_DIGITAL, HOST, cliente, veiculo, modelo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {

                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);

                //list
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);

                //obj
                JSONObject jsonObjUpdate = new JSONObject();
                // A body that is an object rather than an array makes the JSONArray constructor
                // throw, and the method returns false.
                jsonObjUpdate.put("digital", jsonArrayResults);

                v.update(jsonObjUpdate);
                SessionCache.getInstance().putVeiculo(v);
                return true;

            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as smc, but reading analog input data, which is wrapped under the key "analog".
     */
    public boolean analog(final String uid, final long cliente, final long veiculo, final int modelo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_ANALOG, HOST, cliente, veiculo, modelo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {

                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);

                //list
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);

                //obj
                JSONObject jsonObjUpdate = new JSONObject();
                // The cache is written only after update succeeds; a failure in update leaves the
                // previously cached vehicle as it was.
                jsonObjUpdate.put("analog", jsonArrayResults);

                v.update(jsonObjUpdate);
                SessionCache.getInstance().putVeiculo(v);
                return true;

            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as smc, but reading SMPT data, which is wrapped under the key "smpt".
     */
    public boolean smpt(final String uid, final long cliente, final long veiculo, final int modelo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_SMPT, HOST, cliente, veiculo, modelo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {

                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);

                //list
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);

                //obj
                JSONObject jsonObjUpdate = new JSONObject();
                // The wrapped array is applied only on 200.
                jsonObjUpdate.put("smpt", jsonArrayResults);

                v.update(jsonObjUpdate);
                SessionCache.getInstance().putVeiculo(v);
                return true;

            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as smc, but reading temperature data, which is wrapped under the key
     * "temperature".
     */
    public boolean temperature(final String uid, final long cliente, final long veiculo, final int modelo, final Veiculo v) throws NetworkOnMainThreadException {
        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_TEMPERATURE, HOST, cliente, veiculo, modelo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {

                String bodyResponse = responseToString(response);
                Log.i("velotrack", bodyResponse);

                //list
                JSONArray jsonArrayResults = new JSONArray(bodyResponse);

                //obj
                JSONObject jsonObjUpdate = new JSONObject();
                jsonObjUpdate.put("temperature", jsonArrayResults);

                v.update(jsonObjUpdate);
                SessionCache.getInstance().putVeiculo(v);
                return true;

            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        // False for any non-200 status or any exception, including an unknown host, which this
        // method does not rethrow.
        return false;

    }

    public List<Comando> obterComandos(final String uid, final long cliente, final long veiculo) throws NetworkOnMainThreadException {
        // Loads the commands available for a vehicle's model. The body is an object whose
        // "results" member maps keys to command objects, and each value becomes a Comando.
        List<Comando> comandos = new ArrayList<Comando>();

        try
        {
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_COMANDOS, HOST, cliente, veiculo);
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid",uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                // A 200 body without a "results" object throws, which yields the empty list.
                JSONObject resultsObj = new JSONObject(json).getJSONObject("results");

                Iterator<String> keys = resultsObj.keys();
                while (keys.hasNext()){
                    String currentKey = keys.next();
                    // Only the values are kept; the map keys are dropped after lookup.
                    JSONObject jsonObj = resultsObj.getJSONObject(currentKey);
                    Comando c = new Comando(jsonObj);
                    comandos.add(c);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every failure, including an unknown host, ends as an empty or partial list here.
        return comandos;
    }

    /**
     * Sends a command to a vehicle and reports the outcome as an object with "erro" and "msg". If
     * an exception occurs, the object has neither key.
     */
    public JSONObject executarComando(final long userId, final String uid, final long cliente, final long veiculo, final String commandText, final long idmodelcommand) throws NetworkOnMainThreadException {
        JSONObject ret = new JSONObject();
        try {
            // The device id is sent both in the path and as iddevice in the body, together with
            // the model command id and the issuing user.
            JSONObject command = new JSONObject();
            command.put("command", commandText);
            command.put("iddevice", veiculo);
            command.put("idmodelcommand", idmodelcommand);
            command.put("iduser", userId);

            String jsonDados = command.toString();

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = String.format(URL_ENVIAR_COMANDO, HOST, cliente, veiculo);
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(jsonDados));
            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/json");
            post.addHeader("browser", this.BROWSER);
            post.addHeader("User-Agent", this.USER_AGENT);
            post.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();

            // Only 200 is reported as success; the response body is not read.
            if (statusCode == 200) {
                ret.put("erro", false);
                ret.put("msg", "Comando enviado com sucesso.");
            } else {
                ret.put("erro", true);
                ret.put("msg", "Não foi possível o comando no momento, tente novamente.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Registers a push notification token for a user under a customer, sending the type "A". The
     * result is not reported to the caller.
     */
    public void registraSNS(final String sns, final String iduser, final String uid, final String idcustomer) throws NetworkOnMainThreadException, UnknownHostException {

         try {
             JSONObject obj = new JSONObject();
             obj.put("desc_token", sns);
             obj.put("iduser", iduser);
             obj.put("type", "A");

             DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
             String url = String.format(URL_REGISTER_SNS, HOST, idcustomer);
             HttpPost httpPost = new HttpPost(url);
             String jsonDados = obj.toString();

             httpPost.setEntity(new StringEntity(jsonDados));
             httpPost.addHeader("Accept", "application/json");
             httpPost.addHeader("Content-Type", "application/json");
             httpPost.addHeader("browser", this.BROWSER);
             httpPost.addHeader("User-Agent", this.USER_AGENT);
             httpPost.addHeader("uid", uid);
             HttpResponse response = httpClient.execute(httpPost);
             int statusCode = response.getStatusLine().getStatusCode();

             // responseToString wraps read errors in a RuntimeException, which neither catch
             // clause below handles, so such an error propagates to the caller.
             String responseString = responseToString(response);
         } catch (JSONException e) {
             return;
         } catch (IOException e) {
             return;
         }
    }

    /**
     * Queries a caller-supplied recovery URL. The email and cpf are concatenated directly onto it,
     * so any parameter names and separators must already be inside those strings.
     */
    public RecoverPasswordResponse recoverPassword(String url, String email, String cpf) throws UnknownHostException, NetworkOnMainThreadException {
        JSONObject jsonObj = new JSONObject();
        // The default response is built from an empty object, so callers receive a
        // RecoverPasswordResponse even when the request fails.
        RecoverPasswordResponse recoverPasswordResponse = new RecoverPasswordResponse(jsonObj);
        try {
            // A local params object shadows the field, so this request uses its own timeouts and
            // leaves the shared params untouched.
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // No separator is added between the parts: with url ending in "?", email "email=x" and
            // cpf "&cpf=1", the result is url + "email=x&cpf=1".
            String urlAlter = url + email + cpf;
            HttpGet http = new HttpGet(urlAlter);

            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();
            // getInstance returns this same object once it exists, so this behaves like a direct
            // checkStatusCode call.
            getInstance(getContext()).checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i(AlertasActivity.TAG, json);
                // The body replaces the default response only on 200; a parse failure keeps the
                // empty default.
                jsonObj = new JSONObject(json);
                recoverPasswordResponse = new RecoverPasswordResponse(jsonObj);
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return recoverPasswordResponse;
    }

    /**
     * Asks the server to start a password recovery. Returns the "success" flag of a 200 response,
     * and false in every other case. No exception leaves this method.
     */
    public boolean sendRecoverPassword(String email, String cpf) {
        boolean hasSuccess = false;
        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // email and cpf are appended directly after the "?", so each must already carry its
            // own parameter name and any "&" separator.
            String urlAlter = HOST + "/password-recovery?";
            String url = urlAlter + email + cpf;
            HttpGet http = new HttpGet(url);

            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            WebServiceVelotrack.getInstance(getContext())
                    .checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i(AlertasActivity.TAG, json);

                JSONObject jsonObj = new JSONObject(json);
                // A 200 body without a boolean "success" field throws here, and the method returns
                // false.
                hasSuccess = jsonObj.getBoolean("success");
            }
        } catch(UnknownHostException e) {
            try {
                throw new UnknownHostException(e.getMessage());
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return hasSuccess;
    }

    /**
     * Loads the customer's configurable menu buttons. A 200 body is an object holding a "results"
     * array, and each element becomes a MenuItem.
     */
    public List<MenuItem> getMenuActions(final long cliente, final String uid) throws NetworkOnMainThreadException, UnknownHostException {
        List<MenuItem> menuItems = new ArrayList<>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            // Built by concatenation, so the customer id appears in its decimal form with no
            // template.
            String url = HOST + "/customer/" + cliente + "/buttons";
            HttpGet http = new HttpGet(url);

            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);

            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);

                // The array is nested under "results" here, unlike fences and alerts, whose bodies
                // are the array itself.
                JSONArray results = new JSONObject(json).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject jsonObj = results.getJSONObject(i);
                    MenuItem menuItem = new MenuItem(jsonObj);
                    menuItems.add(menuItem);
                }
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return menuItems;
    }

    /**
     * Loads the customer's points of interest from the same path that addPointOfInterest posts to.
     */
    public List<PointInterest> getPointsOfInterest(final long cliente, final String uid) throws NetworkOnMainThreadException, UnknownHostException {
        List<PointInterest> pois = new ArrayList<>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = HOST + "/customer/" + cliente + "/interest-points";
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);
                // Each element of "results" becomes one PointInterest, in server order.
                JSONArray results = new JSONObject(json).getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject jsonObj = results.getJSONObject(i);
                    PointInterest item = new PointInterest(jsonObj);
                    pois.add(item);
                }
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return pois;
    }

    /**
     * Fetches splash data for this app build. The request sends no uid header, so it can run
     * before any login.
     */
    public Splash getSplash() throws NetworkOnMainThreadException, UnknownHostException {
        // Starts from an empty Splash so callers get a non-null object even when the request
        // fails.
        Splash splash = new Splash(new JSONObject());
        try {

            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // The app's package name identifies which splash to return, e.g. HOST + "/mobile/" +
            // package + "/splash".
            String url = HOST + "/mobile/"+ getContext().getPackageName() +"/splash";
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);

                JSONObject jsonObj = new JSONObject(json);
                splash = new Splash(jsonObj);
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return splash;
    }

    /**
     * Creates a point of interest at the given position with a fixed radius of 100, speed 0 and
     * every alert disabled. Returns true only when the server answers exactly 200.
     */
    public boolean addPointOfInterest(final long cliente, final String uid, String pontoName, LatLng pointLatLng) throws NetworkOnMainThreadException, UnknownHostException {
        int status = 0;
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = HOST + "/customer/" + cliente + "/interest-points";
            HttpPost http = new HttpPost(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);

            JSONObject json = new JSONObject();
            json.put("interest_point", pontoName);
            // These defaults cannot be chosen by the caller; editPointOfInterest is the way to
            // change them afterwards.
            json.put("radius", 100);
            json.put("latitude", pointLatLng.latitude);
            json.put("longitude", pointLatLng.longitude);
            json.put("deleted", false);
            json.put("speed", 0);
            json.put("alert_in", false);
            json.put("alert_out", false);
            json.put("alert_speed", false);
            json.put("alert_email", false);
            json.put("alert_sms", false);
            json.put("alert_whatsapp", false);

            String jsonDados = json.toString();
            http.setEntity(new StringEntity(jsonDados, "UTF-8"));

            HttpResponse response = httpClient.execute(http);
            status = response.getStatusLine().getStatusCode();


            // The status is kept in a local so the return below can test it after checkStatusCode
            // has reacted.
            checkStatusCode(status);
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        // Any other status, including 201, counts as failure.
        return status == 200;
    }

    /**
     * Replaces every editable field of an existing point of interest, identified by poi.id in the
     * path. Returns true only on 200.
     */
    public boolean editPointOfInterest(final long cliente, final String uid, PointInterest poi) throws NetworkOnMainThreadException, UnknownHostException {
        int status = 0;
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = HOST + "/customer/" + cliente + "/interest-points/" + poi.id;
            HttpPut http = new HttpPut(url);

            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);

            JSONObject json = new JSONObject();
            json.put("interest_point", poi.name);
            json.put("radius", poi.radius);
            json.put("deleted", poi.deleted);
            // Coordinates are sent as strings here, while addPointOfInterest sends them as
            // numbers.
            json.put("latitude", String.valueOf(poi.latitude));
            json.put("longitude", String.valueOf(poi.longitude));
            json.put("speed", poi.speed);
            json.put("alert_in", poi.alertIn);
            json.put("alert_out", poi.alertOut);
            json.put("alert_speed", poi.alertSpeed);
            // The literal text "null" is turned into an empty string, so "null" is sent as "",
            // while any other value is sent unchanged. A Java null removes the key, because
            // JSONObject.put with a null value drops the mapping.
            json.put("alert_email", "null".equals(poi.alertEmail) ? "" : poi.alertEmail);
            json.put("alert_sms", "null".equals(poi.alertSms) ? "" : poi.alertSms);
            json.put("alert_whatsapp", "null".equals(poi.alertWhatsapp) ? "" : poi.alertWhatsapp);

            String jsonDados = json.toString();
            http.setEntity(new StringEntity(jsonDados, "UTF-8"));

            HttpResponse response = httpClient.execute(http);
            status = response.getStatusLine().getStatusCode();
            checkStatusCode(status);
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        // False for any non-200 status or swallowed exception; an unknown host is rethrown
        // instead.
        return status == 200;
    }

    /**
     * Deletes a point of interest by id with an HTTP DELETE that has no body. Returns true only on
     * 200.
     */
    public boolean deletePointOfInterest(final long cliente, final String uid, PointInterest poi) throws NetworkOnMainThreadException, UnknownHostException {
        int status = 0;
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = HOST + "/customer/" + cliente + "/interest-points/" + poi.id;
            HttpDelete request = new HttpDelete(url);

            request.addHeader("Accept", "application/json; charset=UTF-8");
            request.addHeader("Content-Type", "application/json");
            request.addHeader("browser", this.BROWSER);
            request.addHeader("User-Agent", this.USER_AGENT);
            request.addHeader("uid", uid);

            HttpResponse response = httpClient.execute(request);
            status = response.getStatusLine().getStatusCode();
            checkStatusCode(status);
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        // The response body is never read; only the status decides the result.
        return status == 200;
    }

    /**
     * Loads the customer's sales contact phone numbers. Unlike most list methods here, it returns
     * null rather than an empty list when the status is not 200 or an error is swallowed.
     */
    public List<CompanyContacts> getCompanyContacts(final long cliente, final String uid) throws NetworkOnMainThreadException, UnknownHostException {
        List<CompanyContacts> contacts = new ArrayList<>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            String url = HOST + "/mobile/"+ cliente +"/seller-phones";
            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);

                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = jsonArray.getJSONObject(i);
                    CompanyContacts contact = new CompanyContacts(json_data);
                    contacts.add(contact);
                }
                // On 200 the list is returned even when it is empty, so an empty list and null
                // mean different things to the caller.
                return contacts;
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        // Reached only after a failure, since a successful 200 parse has already returned.
        return null;
    }

    /**
     * Lists one device's trips for a single calendar day. It returns null when the status is not
     * 200 or an error is swallowed.
     */
    public List<Trip> getTrips(final long cliente, final long device, Date day, final String uid) throws NetworkOnMainThreadException, UnknownHostException {
        List<Trip> trips = new ArrayList<>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // Start and end are both formatted as dd/MM/yyyy from the same Date, so the request
            // covers exactly that one day.
            String start_date = DateFormat.format("dd/MM/yyyy", day).toString();
            String end_date = DateFormat.format("dd/MM/yyyy", day).toString();

            String url = String.format(URL_TRIP, HOST, cliente);
            // The date strings contain slashes and are appended without encoding, inside the query
            // part of the URL.
            String params = "?iddevice=" + device + "&start_date=" + start_date + "&end_date=" + end_date;
            String urlToRequest = url + params;

            HttpGet http = new HttpGet(urlToRequest);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();

            checkStatusCode(statusCode);

            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = jsonArray.getJSONObject(i);
                    Trip trip = new Trip(json_data);
                    trips.add(trip);
                }
                // A successful 200 returns here; reaching the final return means failure.
                return trips;
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the places recorded for one trip. It returns null when the status is not 200 or an
     * error is swallowed.
     */
    public List<Place> getTripCoordinate(final long cliente, final long id_trip, final String uid) throws NetworkOnMainThreadException, UnknownHostException {
        List<Place> places = new ArrayList<>();
        try {
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            // The trip id fills the third %s slot, after the customer id.
            String url = String.format(URL_TRIP_COORDINATE, HOST, cliente, id_trip);

            HttpGet http = new HttpGet(url);
            http.addHeader("Accept", "application/json; charset=UTF-8");
            http.addHeader("Content-Type", "application/json");
            http.addHeader("browser", this.BROWSER);
            http.addHeader("User-Agent", this.USER_AGENT);
            http.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();
            checkStatusCode(statusCode);
            if (statusCode == 200) {
                String json = responseToString(response);
                Log.i("velotrack", json);
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = jsonArray.getJSONObject(i);
                    Place place = new Place(json_data);
                    places.add(place);
                }
                return places;
            }
        } catch(UnknownHostException e) {
            throw new UnknownHostException(e.getMessage());
        } catch (Exception ex) {
            mostrarDebug("EXCEPTION " + ex.getMessage());
            ex.printStackTrace();
        }
        // Null tells the caller the trip's places could not be loaded, as opposed to a trip with
        // no places.
        return null;
    }

    /**
     * Registers a push token under the user id with the type "android". The response is only
     * logged, and all exceptions are printed and swallowed.
     */
    public void registraToken(final String token, final String iduser, final String uid) throws NetworkOnMainThreadException, UnknownHostException {

        try {
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            obj.put("iduser", iduser);
            // unregisterToken sends this same three-field body, so the server receives matching
            // payloads for the two operations.
            obj.put("type", "android");

            Log.d("registraToken","token registrado");

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            // The user id fills the path slot; the customer id is not used here.
            String url = String.format(URL_REGISTER_TOKEN, HOST, iduser);
            HttpPost httpPost = new HttpPost(url);
            String jsonDados = obj.toString();

            httpPost.setEntity(new StringEntity(jsonDados));
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("browser", this.BROWSER);
            httpPost.addHeader("User-Agent", this.USER_AGENT);
            httpPost.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            String responseString = responseToString(response);
            Log.d("WebServiceVelotrack","Response to Register Token: " + responseString);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removes a push token using the same payload shape as registraToken. Nothing is reported
     * back; non-200 responses are only logged.
     */
    public void unregisterToken(final String token, final String iduser, final String uid) throws NetworkOnMainThreadException, UnknownHostException {

        try {
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            obj.put("iduser", iduser);
            obj.put("type", "android");

            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            String url = String.format(URL_UNREGISTER_TOKEN, HOST, iduser);
            HttpPost httpPost = new HttpPost(url);
            String jsonDados = obj.toString();

            httpPost.setEntity(new StringEntity(jsonDados));
            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.addHeader("browser", this.BROWSER);
            httpPost.addHeader("User-Agent", this.USER_AGENT);
            httpPost.addHeader("uid", uid);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            // On 200 the body is left unread and the method returns at once.
            if(statusCode==200){

                return;
            }
            else{
                // The server's message is read only for the failure log.
                String message=responseToString(response);
                Log.d("unregisterToken","Code: "+statusCode+ " Message: "+ message);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // 401, 406 and 408 end the session and send the user back to the login screen
    private void checkStatusCode(final int statusCode) {
        // Every status passes through here, but only the cases below act on it.
        Log.i("velotrack", "STATUS CODE: "+ statusCode);
        mostrarDebug("STATUS CODE: "+ statusCode);

        // Each of these three statuses clears the session before launching the login screen, so
        // the user must sign in again.
        if (statusCode == 401) {
            VelotrackSession.getInstance(getContext()).sair();

            Intent it = new Intent(getContext(), LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the stored Context may not be an Activity.
            // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and removes the
            // activities above it.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(it);
        } else if (statusCode == 406) {
            VelotrackSession.getInstance(getContext()).sair();

            Intent it = new Intent(getContext(), LoginActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(it);
        } else if (statusCode == 408) {
            VelotrackSession.getInstance(getContext()).sair();

            Intent it = new Intent(getContext(), LoginActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(it);
        } else {
            // Any other status, including 200 and 500, leaves the session alone, and only 416
            // shows a message.
            if (statusCode == 416) {
                // Requests run off the main thread, where no toast can be made.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(getContext(), "HTTP RETORNOU 416", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Reads a response body into a single string, one line at a time. A response without an entity
     * makes getEntity return null, and this method then throws NullPointerException.
     */
    private static String responseToString(final HttpResponse responses) {
        InputStream in = null;
        StringBuilder total = null;
        try {
            // Lines are decoded with InputStreamReader's default charset, because none is passed.
            total = new StringBuilder();
            in = responses.getEntity().getContent();
            BufferedReader bfr = new BufferedReader(new InputStreamReader(in));
            // readLine drops each line terminator, and every line is re-appended with "\n". A body
            // "a\r\nb" therefore becomes "a\nb\n".
            String line = null;
            while ((line = bfr.readLine()) != null)
                total.append(line + "\n");
        } catch (IOException e1) {
            // Read errors are rethrown unchecked. Callers that catch Exception swallow them, while
            // registraSNS lets them propagate.
            e1.printStackTrace();  throw new RuntimeException(e1);
        } finally {
            // The stream is closed even after a read error; a failure while closing is only
            // printed.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The builder is created before anything that can throw, so it is never null when this
        // return runs.
        return total.toString();
    }

    private static void mostrarDebug(final String msg) {
    }
}
