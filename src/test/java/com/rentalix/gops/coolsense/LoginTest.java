/*
 * Checks login against the stub cloud set up by AppTestBase. openLogin builds the screen, waits
 * for the country list and fills both fields; each test then taps the login button. A good login
 * writes the session into PrefsStore and moves on to MainActivity. An empty number or a wrong
 * password leaves no session and keeps the screen open.
 */
package com.rentalix.gops.coolsense;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalix.gops.coolsense.model.Country;
import com.rentalix.gops.coolsense.model.Person;
import com.rentalix.gops.coolsense.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Both tests depend on the country spinner defaulting to phone code 91 before anything is
     * typed, so that check runs here rather than in each test.
     */
    private LoginActivity openLogin(String mobile, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner country = login.findViewById(R.id.spinnerCountryCode);
        // The spinner is not filled when setup returns, so this polls until its count equals the
        // stub cloud's country list.
        await(() -> country.getCount() == cloud.countries.size());
        assertEquals("91", ((Country) country.getSelectedItem()).phoneCode);
        ((EditText) login.findViewById(R.id.edtMobileNumber)).setText(mobile);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        return login;
    }

    @Test
    public void aGoodLoginWritesTheSessionAndOpensTheDeviceList() throws Exception {
        LoginActivity login = openLogin("9876543210", "secret");
        login.findViewById(R.id.btnLogin).performClick();

        // Login finishes off the test thread, so the flag is polled first; the other keys are read
        // only once it is true.
        await(() -> PrefsStore.getBoolean(app, "isloging", false));
        assertEquals(user.key, PrefsStore.getString(app, "key", null));
        assertEquals(user.uid, PrefsStore.getString(app, "uid", null));
        assertEquals(user.utypeid, PrefsStore.getString(app, "utypeid", null));
        assertEquals(user.secret, PrefsStore.getString(app, "User_SecretKey", null));
        // The profile is stored as JSON, so it is parsed back with Gson to reach the email field.
        assertEquals("asha@example.com", new Gson().fromJson(PrefsStore.getString(app, "User_Profile", null), Person.class).email);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anEmptyNumberOrAWrongPasswordIsRefusedAndStays() throws Exception {
        // An empty number is caught on the screen itself: the error text is set at once, with no
        // wait.
        LoginActivity login = openLogin("", "secret");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter mobile number", ((TextView) login.findViewById(R.id.txtError)).getText().toString());

        ((EditText) login.findViewById(R.id.edtMobileNumber)).setText("9876543210");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();

        // A wrong password is refused only after the round trip, so this polls for the toast
        // instead of reading it at once.
        await(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must leave the isloging flag false, start no screen and not finish the
        // activity.
        assertFalse(PrefsStore.getBoolean(app, "isloging", false));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
