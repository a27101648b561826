/*
 * Builds a trip summary from a JSON object and formats its figures for display. The constructor
 * reads each key in its own try block, so a missing key leaves only that field unset, and it
 * builds the start and end Place objects from nested objects. The getters turn the stored numbers
 * into strings: money in the Brazilian real format, speeds divided by 1000 with "km/h", durations
 * in seconds as hours and minutes, and place dates as 24-hour times.
 */
package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Serializable {

    public Long id;
    public double distance;
	public int harshBreakQuantity;
    public int transactionQuantity;
	public int harshAccelQuantity;
    public Place startPlace;
    public Place endPlace;
    private double costEstimate;
    private double fuelEstimate;
    private double averageFuelEstimate;
    private double averageSpeed;
    private double maxSpeed;
    private double averageMovingSpeed;
    /**
     * The durations are boxed Longs, so an absent key leaves them null; the time getters unbox
     * them and throw NullPointerException in that case.
     */
    private Long durationTime;
    private Long speedExceededTime;
    private Long noGpsTime;
    private Long stoppedTime;
    private Long movingTime;

    /**
     * A key that is missing or cannot be converted leaves its field at 0, or at null for the id,
     * the places and the durations.
     */
    public Trip(JSONObject json) {
        try {
            this.id = json.getLong("idtripdevice");
        } catch (JSONException e){

        }

        try {
            // Place reads its own keys leniently, so a start object missing some keys still yields
            // a Place with those fields unset; startPlace stays null only when "start" is missing
            // or is not an object.
            this.startPlace = new Place(json.getJSONObject("start"));
        } catch (Exception e) {}

        try {
            this.endPlace = new Place(json.getJSONObject("end"));
        } catch (Exception e) {}

        try {
            this.distance = json.getDouble("distance");
        } catch (Exception e) {}

        try {
            this.harshBreakQuantity = json.getInt("qty_harsh_break");
        } catch (JSONException e) {

        }
        try {
            this.transactionQuantity = json.getInt("qty_transaction");
        } catch (JSONException e) {

        }
        try {
            this.harshAccelQuantity = json.getInt("qty_harsh_accel");
        } catch (JSONException e) {

        }
        try {
            this.costEstimate = json.getDouble("cost_estimate");
        } catch (Exception e) {}

        try {
            this.fuelEstimate = json.getDouble("fuel_estimate");
        } catch (Exception e) {}

        try {
            this.averageFuelEstimate = json.getDouble("average_fuel_estimate");
        } catch (Exception e) {}
        try {
            this.averageSpeed = json.getDouble("average_speed");
        } catch (Exception e) {}

        try {
            this.maxSpeed = json.getDouble("speed_max");
        } catch (Exception e) {}

        try {
            this.averageMovingSpeed = json.getDouble("average_speed_on_moving");
        } catch (Exception e) {}
        try {
            this.durationTime = json.getLong("duration_time");
        } catch (Exception e) {}

        try {
            this.speedExceededTime = json.getLong("qty_speed_exceeded");
        } catch (JSONException e) {

        }
        try {
            this.noGpsTime = json.getLong("on_no_gps_time");
        } catch (JSONException e) {

        }
        try {
            this.stoppedTime = json.getLong("on_idle_time");
        } catch (JSONException e) {

        }
        try {
            this.movingTime= json.getLong("on_moving_time");
        } catch (JSONException e) {

        }
    }

    /**
     * Zero counts as no value and yields an empty string, so a real zero cost is also shown blank.
     * Other values use the pt-BR currency format: 12.5 becomes R$ followed by 12,50.
     */
    public String getCostEstimate() {
        if (this.costEstimate == 0) return "";
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(this.costEstimate);
    }
	public String getFuelEstimate() {
        if (this.fuelEstimate == 0) return "";
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(this.fuelEstimate);
    }
    public String getAverageFuelEstimate() {
        if (this.averageFuelEstimate == 0) return "";
        return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(this.averageFuelEstimate);
    }
    /**
     * The stored speed is divided by 1000 and joined to "km/h" by string concatenation, with no
     * rounding. So 45000 gives "45.0km/h" and 45500 gives "45.5km/h".
     */
    public String getAverageSpeed() {
        if (this.averageSpeed == 0) return "";
        return this.averageSpeed/1000 + "km/h";
    }
    public String getMaxSpeed() {
        if (this.maxSpeed == 0) return "";
        return this.maxSpeed/1000 + "km/h";
    }
    public String getAverageMovingSpeed() {
        if (this.averageMovingSpeed == 0) return "";
        return this.averageMovingSpeed/1000 + "km/h";
    }
    /**
     * Seconds become hours and minutes, and leftover seconds are dropped. For 3725, 3725/3600 = 1
     * hour and (3725 % 3600)/60 = 125/60 = 2 minutes, giving "01:02". Hours above 99 print in
     * full, such as "100:00".
     */
    public String getMovingTime() {
        long hours = movingTime / 3600;
        long minutes = (movingTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    public String getNoGpsTime() {
        long hours = noGpsTime / 3600;
        long minutes = (noGpsTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    public String getSpeedExceededTime() {
        long hours = speedExceededTime / 3600;
        long minutes = (speedExceededTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    public String getDurationTime() {
        long hours = durationTime / 3600;
        long minutes = (durationTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    /**
     * Same value and format as getSpeedExceededTime.
     */
    public String getMaxSpeedTime() {
        long hours = speedExceededTime / 3600;
        long minutes = (speedExceededTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    /**
     * Same value and format as getMovingTime.
     */
    public String getRunningTime() {
        long hours = movingTime / 3600;
        long minutes = (movingTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    public String getStoppedTime() {
        long hours = stoppedTime / 3600;
        long minutes = (stoppedTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    /**
     * Same value and format as getNoGpsTime.
     */
    public String getWithoutGpsTime() {
        long hours = noGpsTime / 3600;
        long minutes = (noGpsTime % 3600) / 60;
        return String.format("%02d:%02d", hours, minutes);
    }
    /**
     * startPlace must be set. Its date must match "yyyy-MM-dd HH:mm:ss", or ParseException is
     * thrown. Parsing uses the default locale and time zone. The hour is shown on a 24-hour clock.
     */
    public String getStartHour() throws ParseException {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this.startPlace.date);
        return new SimpleDateFormat("HH:mm").format(date);

    }
    /**
     * Needs endPlace to be set, with a date in "yyyy-MM-dd HH:mm:ss"; otherwise it fails the same
     * way getStartHour does.
     */
    public String getEndHour() throws ParseException {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this.endPlace.date);
        return new SimpleDateFormat("HH:mm").format(date);
    }

}
