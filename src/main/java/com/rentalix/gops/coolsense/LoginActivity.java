/*
 * Chooses at start between a stored session and the login form. With the isloging flag set, it
 * opens MainActivity and finishes before any layout is set. Otherwise it fills the phone-code
 * spinner from a getcountry request and selects the row marked as default. The button then checks
 * the inputs before posting a login request. A reply with status 1 stores the key, uid, user type,
 * secret key, profile JSON and finally the flag, then opens MainActivity; any other status shows
 * the reply's message.
 */
package com.rentalix.gops.coolsense;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalix.gops.coolsense.adapter.CountryCodeAdapter;
import com.rentalix.gops.coolsense.model.Country;
import com.rentalix.gops.coolsense.util.ApiRequest;
import com.rentalix.gops.coolsense.util.AppUtils;
import com.rentalix.gops.coolsense.util.PrefsStore;
import com.rentalix.gops.coolsense.util.UiMessages;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Launcher. A stored session goes straight to MainActivity; otherwise the user logs in with
 * phone code, mobile number and password, and the reply's session values and profile are stored.
 */
public class LoginActivity extends AppCompatActivity {
    Spinner countrySpinner;
    EditText mobileText, passwordText;
    TextView errorText;
    /**
     * Backing list for countryAdapter; the country reply refills this same object in place, so the
     * adapter sees the new rows after notifyDataSetChanged.
     */
    ArrayList<Country> countries = new ArrayList<>();
    CountryCodeAdapter countryAdapter;
    Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is written only after a good login, so a stored session skips the form;
        // returning before setContentView leaves every view field null.
        if (PrefsStore.getBoolean(this, "isloging", false)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);

        countrySpinner = findViewById(R.id.spinnerCountryCode);
        mobileText = findViewById(R.id.edtMobileNumber);
        passwordText = findViewById(R.id.edtPassword);
        errorText = findViewById(R.id.txtError);
        Button loginButton = findViewById(R.id.btnLogin);
        countryAdapter = new CountryCodeAdapter(countries, this);
        countrySpinner.setAdapter(countryAdapter);

        Map<String, String> params = new HashMap<>();
        params.put("action", "getcountry");
        params.put("os", "a");
        // Countries are fetched each time the form opens. Until the reply arrives the spinner is
        // empty, so getSelectedItem gives null and login() stops at the country check.
        ApiRequest.postRequest(this, true, this, "https://devices-api.example/service/country/", params, response -> {
            try {
                Log.e("Country", " response: " + response);
                JSONObject json = new JSONObject(response);
                if (json.optInt("status") == 1) {
                    ArrayList<Country> list = gson.fromJson(json.getJSONArray("result").toString(),
                            new TypeToken<ArrayList<Country>>() {}.getType());
                    countries.clear();
                    countries.addAll(list);
                    countryAdapter.notifyDataSetChanged();
                    // Every row whose isDefault is 1 is selected in turn, so with several marked
                    // the last one wins. isDefault is boxed, which is why null is checked before
                    // comparing.
                    for (int i = 0; i < countries.size(); i++) {
                        if (countries.get(i).isDefault != null && countries.get(i).isDefault == 1) {
                            countrySpinner.setSelection(i);
                        }
                    }
                } else {
                    showError(json.optString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        loginButton.setOnClickListener(v -> login());
    }

    private void login() {
        // Only the number is trimmed; the password is sent exactly as typed, spaces included.
        String mobile = mobileText.getText().toString().trim();
        String password = passwordText.getText().toString();
        Country country = (Country) countrySpinner.getSelectedItem();
        // The checks run in this order and stop at the first failure, each writing its message to
        // errorText and a toast.
        if (country == null) {
            showError("Please select the country");
            return;
        }
        if (mobile.length() == 0) {
            showError("Please enter mobile number");
            return;
        }
        if (!AppUtils.isValidPhone(mobile)) {
            showError("Please enter a valid mobile number");
            return;
        }
        if (password.length() == 0) {
            showError("Please enter password");
            return;
        }
        // Clears an earlier error so a stale message doesn't stay on screen while the request
        // runs.
        errorText.setText("");

        Map<String, String> params = new HashMap<>();
        params.put("action", "login");
        params.put("phonecode", country.phoneCode);
        params.put("contact", mobile);
        params.put("password", password);
        params.put("os", "a");
        ApiRequest.postRequest(this, true, this, "https://devices-api.example/service/login/", params, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // optString turns a missing field into an empty string. getJSONObject throws if
                // profile is absent; the first four values are then already written but the flag
                // is not, so the user stays on the form.
                if (json.optInt("status") == 1) {
                    PrefsStore.putString(this, "key", json.optString("key"));
                    PrefsStore.putString(this, "uid", json.optString("uid"));
                    PrefsStore.putString(this, "utypeid", json.optString("utypeid"));
                    PrefsStore.putString(this, "User_SecretKey", json.optString("secretkey"));
                    PrefsStore.putString(this, "User_Profile", json.getJSONObject("profile").toString());
                    PrefsStore.putBoolean(this, "isloging", true);
                    openMain();
                } else {
                    showError(json.optString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void showError(String message) {
        errorText.setText(message);
        UiMessages.showToast(this, message);
    }

    /**
     * finish takes the login screen off the back stack, so back from MainActivity doesn't return
     * here.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
