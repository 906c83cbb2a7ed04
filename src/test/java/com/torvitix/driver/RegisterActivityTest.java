/*
 * Drives the registration form through its validation rules and then one server round trip. Each
 * click of the register button must toast the message for the first field that is still missing or
 * malformed, and filling that field moves the check to the next one. Once every field is valid,
 * the click sends the form to the StubServer started on the test port. The seed driver's email is
 * already taken there, so the server's rejection text comes back as a toast.
 */
package com.torvitix.driver;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void signUpChecksEachFieldInTurnAndATakenEmailShowsTheServersMessage() throws Exception {
        TestSupport.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("push_Token", "token");
        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // fields, values and messages are parallel arrays. At step i the click must toast
        // messages[i], and only then does fields[i] get values[i]. The email field appears twice:
        // "driver@" fails the format check, and the seed email then passes it.
        int[] fields = {R.id.etNameRegister, R.id.etEmailRegister, R.id.etEmailRegister, R.id.etPhoneRegister, R.id.etPasswordRegister};
        String[] values = {"Sam Carter", "driver@", TestSupport.SEED_EMAIL, "555 0100", TestSupport.SEED_PASSWORD};
        int[] messages = {R.string.validate_name, R.string.validate_email, R.string.validate_invalidemail,
                R.string.validate_phone, R.string.validate_password};
        for (int i = 0; i < fields.length; i++) {
            form.findViewById(R.id.btnRegister).performClick();
            assertEquals(form.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }

        // Clearing the toasts makes the wait below end only on a toast raised by the response, not
        // on the password toast that is still the latest one.
        ShadowToast.reset();
        form.findViewById(R.id.btnRegister).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // This text comes from the server, not from a string resource.
        assertEquals("Email already registered", ShadowToast.getTextOfLatestToast());
    }
}
