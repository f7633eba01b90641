/*
 * Stateless helpers used across the app. They format times, dates and durations for display,
 * convert bytes, shorts and hex text, build a time command string, look up Wi-Fi and network
 * interface details, map device codes to string resources, and fetch the device list. The fetch
 * posts stored credentials through ApiRequest and caches the returned list and a sync time through
 * PrefsStore. Most parsers print and swallow their own errors and return a marker string such as
 * "Invalid".
 */
package com.rentalix.gops.coolsense.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;

import com.rentalix.gops.coolsense.R;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUtils {
    private static int maxUint16 = 65535;

    /**
     * Casts to char, keeping only the low 16 bits; Constants builds its session prefix with
     * intToChar(3).
     */
    public static char intToChar(int data) {
        return (char) data;
    }

    /**
     * Returns the hardware address of the interface named wlan0, matched in any letter case. It
     * returns an empty string when no such interface exists, when the interface has no hardware
     * address, or when the lookup throws.
     */
    public static String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                // Each byte becomes two upper-case hex digits and a colon, so bytes 0x0A and -1
                // give "0A:FF:". The trailing colon is then removed.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * Picks the largest unit whose count stays within its threshold, and each count is truncated
     * by integer division before Math.round. For x = 90, seconds exceed 60 and minutes is 1,
     * giving "1 minute ago". For x = 3601, minutes is 60, which is still within the minute branch,
     * giving "60 minutes ago". For x = 2000000, days is 23 and weeks is 3, giving "3 weeks ago".
     * Negative input falls into the seconds branch and is printed as it is.
     */
    public static String formatRelativeTime(long x) {
        long seconds = x;
        long minutes = Math.round(x / 60);
        long hours = Math.round(x / 3600);
        long days = Math.round(x / 86400);
        long weeks = Math.round(x / 604800);
        long months = Math.round(x / 2600640);
        long years = Math.round(x / 31207680);


        // Seconds
        if (seconds <= 60) {
            // Zero reads "Just now", and 60 is the largest value handled by this branch.
            if (seconds == 0) {
                return "Just now";
            } else if (seconds == 1) {
                return "1 second ago";
            } else {
                return seconds + " second ago";
            }
        }
//Minutes
        else if (minutes <= 60) {
            return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
        }
        //Hours
        else if (hours <= 24) {
            return hours == 1 ? "1 hour ago" : hours + " hour ago";
        }
        //Days
        else if (days <= 7) {
            if (days == 1) {
                return "yesterday";
            } else {
                return days + " days ago";
            }
        }
        //Weeks
        else if (weeks <= 4.3) {
            return weeks == 1 ? "1 week ago" : weeks + " weeks ago";
        }
        //Months
        else if (months <= 12) {
            return months == 1 ? "1 month ago" : months + " months ago";
        }
        //Years
        else {
            return years == 1 ? "1 year ago" : years + " years ago";
        }
    }

    /**
     * Codes 1 to 5 map to string resources; any other code, including 0, returns "-".
     */
    public static String getCurrentSourceName(Context context, int currentsource) {
        String currentsourcename;
        if (currentsource == 1) {
            currentsourcename = context.getResources().getString(R.string.CurrentSource_single_phase_current);
        } else if (currentsource == 2) {
            currentsourcename = context.getResources().getString(R.string.CurrentSource_three_phase_current);
        } else if (currentsource == 3) {
            currentsourcename = context.getResources().getString(R.string.CurrentSource_three_phase_HPL);
        }
        else if (currentsource == 4) {
            currentsourcename = context.getResources().getString(R.string.CurrentSource_single_phase_HPL);
        }
        else if (currentsource == 5) {
            currentsourcename = context.getResources().getString(R.string.CurrentSource_single_phase_Rolex);
        }
        else {
            currentsourcename = "-";
        }
        return currentsourcename;

    }

    /**
     * Only the exact, case-sensitive "R" selects the relay title; every other value, including "",
     * gets the IR title, and a null mode throws.
     */
    public static String getDeviceModeName(Context context, String mode) {
        String modeName;
        if (mode.equals("R")) {
            modeName = context.getResources().getString(R.string.devicemode_relay_title);
        } else {
            modeName = context.getResources().getString(R.string.devicemode_ir_title);
        }
        return modeName;

    }

    /**
     * Parses 24-hour "H:m" text and prints it as 12-hour time with two-digit minutes and a marker
     * from the default locale, so "13:5" gives "1:05 PM". Unparsable input is printed and returns
     * "Invalid".
     */
    public static String formatTime12h(String time) {
        SimpleDateFormat f = new SimpleDateFormat("H:m"); // 24 hour
        SimpleDateFormat s = new SimpleDateFormat("h:mm a");
        try {
            Date d = f.parse(time);
            return s.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "Invalid";
    }

    /**
     * Writes two lower-case hex digits per byte, negative bytes included, so the result is exactly
     * twice the array length: {0x0A, -1} gives "0aff".
     */
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder(in.length * 2);

        for (byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * called refresh device list
     */
    public static void fetchDeviceList(final Activity activity, final boolean refreshList) {

        // All four credentials come from PrefsStore, are null when never saved, and are posted as
        // they are.
        String key = PrefsStore.getString(activity,
                "key", null);
        String userID = PrefsStore.getString(activity,
                "uid", null);
        String uType = PrefsStore.getString(activity,
                "utypeid", null);
        String userSecret = PrefsStore.getString(activity,
                "User_SecretKey", null);


        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("uid", userID);
        params.put("utypeid", uType);
        params.put("secretkey", userSecret);
        params.put("action", "showdevice");
        params.put("os", "a");


        Log.d("show device list param", String.valueOf(params.keySet()));
        // Shows the shared progress dialog while the request runs, so ApiRequest also toasts any
        // failure.
        ApiRequest.postRequest(activity, true, activity,
                "https://config.example/service/adddevice/", params, new ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        try {
                            Log.w("Utils", "show device response: " + result);
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.optString("message");
                            int status = jsonObject.optInt("status");
                            // Status 1 means success. Any other status toasts the server's message
                            // and leaves the cache and the activity untouched.
                            if (status == 1) {
                                // A missing result array throws here and is caught below, so
                                // neither the cache nor the activity is changed.
                                JSONArray jsonArray = jsonObject.getJSONArray("result");

                                if (jsonArray != null) {
                                    // Only a non-empty list replaces the cached JSON and stamps
                                    // lastsyncTime in milliseconds; an empty list keeps the
                                    // earlier cache and time.
                                    if (jsonArray.length() > 0) {
                                        String deviceresult = jsonArray.toString();
                                        PrefsStore.putString(activity, "Key_session_showDevices", deviceresult);
                                        PrefsStore.putLong(activity, "lastsyncTime", System.currentTimeMillis());

                                    }
                                }

                                // With refreshList set, the calling activity finishes after any
                                // status-1 reply, whether or not the list was empty.
                                if (refreshList) {
                                    activity.finish();
                                }


                            } else {
                                UiMessages.showToast(activity, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * True only for the character '1'; '0' and every other char give false.
     */
    public static boolean isOne(char uint8) {
        return (uint8 == '1');
    }

    public static boolean isWifiConnected(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && !ipAddress.equals("0.0.0.0")) {
                Log.w("checkConnectedSSID", "Connected with " + wifiInfo.getSSID());
                String ssid = wifiInfo.getSSID().replace("\"", "");
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(CharSequence target) {

        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();

    }

    /**
     * Writes the 16-bit value low byte first, so 258 (0x0102) gives {0x02, 0x01}.
     */
    public static byte[] shortToBytes(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        return buffer.array();
    }

    /**
     * Returns whole minutes from startTime, given as "dd/MM/yy HH:mm:ss", to now. Now is formatted
     * and re-parsed with the same pattern so both sides drop milliseconds alike.
     */
    public static long minutesBetween(String startTime) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

        String currentDateandTime = sdf.format(new Date());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        Date startDateTime = null, endDateTime = null;
        try {
            startDateTime = dateFormat.parse(startTime);
            endDateTime = dateFormat.parse(currentDateandTime);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        //milliseconds
        long different = (endDateTime != null ? endDateTime.getTime() : 0) - (startDateTime != null ? startDateTime.getTime() : 0);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        // Integer division truncates toward zero, so two times 119 seconds apart give 1.
        long elapsedMinutes = different / minutesInMilli;

        Log.e("Difference", "" + elapsedMinutes);

        return elapsedMinutes;
    }

    /**
     * Builds "STME#" followed by the four-digit year and then two-digit month, day, hour (0 to
     * 23), minute and second, all joined by "/". Calendar months start at 0, hence the +1.
     */
    public static String getTimestampCommand() {

        Calendar c = Calendar.getInstance();
        String year = String.valueOf(c.get(Calendar.YEAR));
        String month = padZero(c.get(Calendar.MONTH) + 1);
        String day = padZero(c.get(Calendar.DAY_OF_MONTH));
        String hour = padZero(c.get(Calendar.HOUR_OF_DAY));
        String minute = padZero(c.get(Calendar.MINUTE));
        String second = padZero(c.get(Calendar.SECOND));
        // The weekday code runs from 01 for Monday to 07 for Sunday and is written only into the
        // log line below.
        String weekday = "00";

        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            weekday = "01";
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            weekday = "02";

        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            weekday = "03";

        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            weekday = "04";

        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            weekday = "05";

        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            weekday = "06";

        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            weekday = "07";

        }

        Log.d("TIME Sync", "STME#" + year + "/" + month + "/" + day + "/" + weekday + "/" + hour + "/" + minute + "/" + second);
        return "STME#" + year + "/" + month + "/" + day + "/" + hour + "/" + minute + "/" + second;

    }

    /**
     * Pads 0 to 9 with one leading zero; negatives and values of 10 or more come back as they are.
     */
    private static String padZero(int value) {
        if (value <= 9 && value >= 0)
            return "0" + String.valueOf(value);
        else
            return String.valueOf(value);
    }

    /**
     * Converts "dd/MM/yy" text to "dd-MMM-yyyy", taking the month abbreviation from the default
     * locale. The two-digit year is expanded by SimpleDateFormat's usual century window, and a
     * parse failure returns "Invalid".
     */
    public static String formatDate(String s) {

        SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yyyy");
        SimpleDateFormat ff = new SimpleDateFormat("dd/MM/yy");

        try {
            Date d = ff.parse(s);

            return f.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "Invalid";
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops zero parts once a larger part is
     * present. Minutes are zero-padded only when hours are present, and seconds when either larger
     * part is. Traces: 3725 gives "1 hour 02 min 05 sec", 3605 gives "1 hour 05 sec", 125 gives "2
     * min 05 sec", 3600 gives "1 hour " with a trailing space, 45 gives "45 sec" and 0 gives "0
     * sec".
     */
    public static String formatDuration(int time) {


        int minutes = 0;
        int hours = 0;
        int seconds = 0;

        String h, m, s;

        if (time >= 3600) {
            hours = time / 3600;

            minutes = (time % 3600) / 60;
            seconds = time % 60;

            h = String.valueOf(hours);

            if (minutes < 10 && hours > 0) {
                m = "0" + String.valueOf(minutes);
            } else {
                m = String.valueOf(minutes);
            }

            if (seconds < 10 && (hours > 0 || minutes > 0)) {
                s = "0" + String.valueOf(seconds);
            } else {
                s = String.valueOf(seconds);
            }

        } else {
            minutes = time / 60;
            seconds = time % 60;

            h = "";

            if (minutes < 10 && hours > 0) {
                m = "0" + String.valueOf(minutes);
            } else {
                m = String.valueOf(minutes);
            }


            if (seconds < 10 && (hours > 0 || minutes > 0)) {
                s = "0" + String.valueOf(seconds);
            } else {
                s = String.valueOf(seconds);
            }


        }
        h = hours > 0 ? h + " hour" : "";
        m = minutes > 0 ? hours > 0 && seconds == 0 ? m + " min" : m + " min" : "";
        s = seconds == 0 && (hours > 0 || minutes > 0) ? "" : seconds < 10 && (hours > 0 || minutes > 0) ? s + " sec" : s + " sec";
        h = hours > 0 ? h + " " : "";
        m = minutes > 0 ? m + " " : "";

        return h + m + s;
    }

    /**
     * Scans every account and keeps the last name that matches the e-mail pattern, or returns ""
     * when none matches.
     */
    public static String getAccountEmail(Context context) {
        AccountManager am = AccountManager.get(context);
        String email = "";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = am.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                email = account.name;
            }

        }
        return email;
    }


    /**
     * Only sensor codes 29, 48 and 95 have names; any other value returns "-".
     */
    public static String getCurrentSensorName(Context context, int currentsensortype) {
        String currentsensorname;
        if (currentsensortype == 29) {
            currentsensorname = context.getResources().getString(R.string.CurrentSensorType_30A);
        } else if (currentsensortype == 48) {
            currentsensorname = context.getResources().getString(R.string.CurrentSensorType_50A);
        } else if (currentsensortype == 95) {
            currentsensorname = context.getResources().getString(R.string.CurrentSensorType_100A);
        }
        else {
            currentsensorname = "-";
        }

        return currentsensorname;
    }

    /**
     * When the model already starts with the manufacturer text (case-sensitive), only the
     * capitalized model is returned. Otherwise the capitalized manufacturer is put in front of the
     * unchanged model.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and keeps every other
     * character as it is. The flag stays set across non-letters, so "1st" becomes "1St". Null or
     * empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * Plays the "on" sound.
     */
    public static void playOnSound(Context context) {

        // Each call builds its own player and releases it in the completion listener, so repeated
        // calls do not share a player.
        final MediaPlayer mp = MediaPlayer.create(context, R.raw.on);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                mp.release();

            }
        });
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        // create() hands back a player that is already prepared, so onPrepared does not come.
        mp.start();

    }

    public static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE +
                ", API " + Build.VERSION.SDK_INT;
    }

    /**
     * Strips every double quote from the current connection's SSID, since the platform reports
     * named networks wrapped in quotes.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wfManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wfManager.getConnectionInfo().getSSID();
        ssid = ssid.replaceAll("\"", "");
        Log.w("TAG", "WiFi SSID: " + ssid + ssid.length());
        return ssid;
    }


    /**
     * Like formatTime12h but with seconds, so "7:5:9" gives "7:05:09 AM". A parse failure returns
     * "Invalid Time".
     */
    public static String formatTime12hWithSeconds(String time) {
        SimpleDateFormat f = new SimpleDateFormat("H:m:s"); // 24 hour
        SimpleDateFormat s = new SimpleDateFormat("h:mm:ss a");
        try {
            Date d = f.parse(time);
            Log.d("Valid Time", s.format(d));
            return s.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "Invalid Time";
    }

    /**
     * Converts "dd/MM/yy" to "dd-MMM-yy" using the default locale's month abbreviation; a parse
     * failure returns "Invalid Date".
     */
    public static String formatDateShort(String time) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat s = new SimpleDateFormat("dd-MMM-yy");
        try {
            Date d = f.parse(time);
            Log.d("Valid Date", s.format(d));
            return s.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "Invalid Date";
    }


    /**
     * Returns the first non-null broadcast address on an interface whose name contains "wlan". It
     * returns null when no such address exists or when listing the interfaces throws.
     */
    public static InetAddress getBroadcastAddress() {
        InetAddress b = null;
        try {
            Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
            // The outer loop stops once b is set. IPv6 addresses report a null broadcast, so an
            // interface with only those leaves b null and the next interface is tried.
            while (niEnum.hasMoreElements() && b == null) {
                NetworkInterface ni = niEnum.nextElement();
                if (!ni.getName().contains("wlan")) continue;
                List<InterfaceAddress> list = ni.getInterfaceAddresses();
                for (InterfaceAddress ia : list) {
                    b = ia.getBroadcast();
                    if (b != null) break;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return b;
    }

    public static boolean isValidPhone(String phone) {
        String expression = "^[0-9]*$";
        // Accepts digits only, 7 to 13 of them. The regex alone would match "", and the length
        // check rejects it.
        return Pattern.matches(expression, phone) && (phone.length() > 6 && phone.length() <= 13);
    }

    /**
     * Convert HEX to BIT String
     *
     * @param data HEX to convert to bin
     * @return Converted BIT String
     */
    public static String toBinaryString(String data) {
        // BigInteger reads the text as hex and prints it in binary without leading zeros, which
        // are restored up to 8 digits: "0A" becomes "1010" and then "00001010". Longer results are
        // kept, so "1FF" gives nine digits, and non-hex text throws NumberFormatException.
        String data2 = new BigInteger(data, 16).toString(2);
        int actualLen = data2.length();
        if (actualLen < 8) {
            for (int d = 0; d < 8 - actualLen; d++) {
                data2 = "0" + data2;
            }
        }
        return data2;
    }


}
