/*
 * Exercises the login screen: routing a driver who is already logged in, checking the form's
 * fields, logging in against StubServer, handling permission results, recovering a forgotten
 * password, and signing up. setUp grants all permissions before each test. Tests that reach the
 * network first start the server, then use idleUntil to pump the main looper until a toast, a
 * dialog message or a stored session shows that the response has been handled. shownMessage lets
 * those waits poll the latest dialog's text. The last test goes from the sign-up screen to a
 * second login, which shows that a new account persists on the server.
 */
package com.torvitix.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.torvitix.driver.home.MainActivity;
import com.torvitix.driver.utility.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // With every permission already granted, the splash has nothing to request. The denial
        // test revokes two of them again after this step.
        TestSupport.grantPermissions();
    }

    @Test
    public void loggedInDriverGoesStraightToMainActivity() {
        new SessionManager(RuntimeEnvironment.getApplication()).setIsDriverLoggedIn(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Advances the main looper's clock by 1.5 seconds, so work the splash posted with a delay
        // runs. idle() alone would run only the tasks that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        // Robolectric records the intent passed to startActivity without launching the activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginChecksEmailThenPasswordBeforeAnyRequest() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        EditText email = splash.findViewById(R.id.etEmail_splashAct);
        EditText password = splash.findViewById(R.id.etPassword_splashAct);

        // With both fields empty, the email is checked first.
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        assertEquals(splash.getString(R.string.validate_email), ShadowToast.getTextOfLatestToast());

        email.setText("driver@");
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        assertEquals(splash.getString(R.string.validate_invalidemail), ShadowToast.getTextOfLatestToast());

        email.setText("driver@example.com");
        // A password made only of spaces counts as missing.
        password.setText("  ");
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        assertEquals(splash.getString(R.string.validate_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seedDriverLogsInAndTheSessionIsStored() throws Exception {
        TestSupport.server();
        // loginAsSeedDriver returns only once SessionManager reports a login, so the values below
        // are read after the response has been stored.
        TestSupport.loginAsSeedDriver();

        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertEquals(TestSupport.SEED_DRIVER_ID, session.getDriverId());
        // The token and the channel are checked only for being non-empty.
        assertFalse(session.getSessionToken().isEmpty());
        assertEquals(TestSupport.SEED_EMAIL, session.getDriverEmailId());
        assertFalse(session.getServerChannel().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        TestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.etEmail_splashAct)).setText(TestSupport.SEED_EMAIL);
        ((EditText) splash.findViewById(R.id.etPassword_splashAct)).setText("wrong");
        splash.findViewById(R.id.btnLogin_splashAct).performClick();

        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        // After a rejected login, the logged-in flag stays false and no next screen is started.
        assertFalse(new SessionManager(splash).getIsDriverLoggedIn());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aPermissionDeniedAfterAGrantedOneShowsThePermissionsDeniedDialog() {
        // Denying these two after the grant in setUp leaves exactly them missing, which is why the
        // request holds two permissions.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);

        // Robolectric does not answer the request, so the result is delivered by hand. One denial
        // after a grant is enough to show the dialog.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(splash.getString(R.string.permissionsDenied), shownMessage());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() throws Exception {
        TestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.tvForgotPswd_splashAct).performClick();
        // The latest dialog is the one opened by the forgot-password click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etEmailForgotPswd)).setText(TestSupport.SEED_EMAIL);
        dialog.findViewById(R.id.tvSubmit).performClick();

        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for a non-empty message, because the dialog may not exist until the
                // response arrives.
                return !shownMessage().isEmpty();
            }
        });
        assertEquals("A reset link was sent to " + TestSupport.SEED_EMAIL, shownMessage());
    }

    @Test
    public void signUpAddsADriverWhoCanThenLogIn() throws Exception {
        TestSupport.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btnSignup_splashAct).performClick();
        Intent register = shadowOf(splash).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The splash passes a non-empty push token to the registration screen as an extra.
        assertFalse(register.getStringExtra("push_Token").isEmpty());

        RegisterActivity form = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
        ((EditText) form.findViewById(R.id.etNameRegister)).setText("Lee Park");
        ((EditText) form.findViewById(R.id.etEmailRegister)).setText("lee@example.com");
        ((EditText) form.findViewById(R.id.etPhoneRegister)).setText("555 0101");
        ((EditText) form.findViewById(R.id.etPasswordRegister)).setText("pass1234");
        form.findViewById(R.id.btnRegister).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ProgressDialog is itself an AlertDialog, so its message could end the wait
                // before the response arrives. The wait therefore also requires the latest dialog
                // to be something else.
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                        && !shownMessage().isEmpty();
            }
        });

        // A fresh login screen is used, so this login depends only on the account created by the
        // sign-up.
        SplashActivity login = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail_splashAct)).setText("lee@example.com");
        ((EditText) login.findViewById(R.id.etPassword_splashAct)).setText("pass1234");
        login.findViewById(R.id.btnLogin_splashAct).performClick();
        final SessionManager session = new SessionManager(login);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.getIsDriverLoggedIn();
            }
        });
        // The whole name typed at registration comes back as the stored first name.
        assertEquals("Lee Park", session.getDriverFirstName());
    }

    /** The message of the dialog shown last, "" when none. */
    static String shownMessage() {
        // Looks up the standard message view. The result is "" both when no dialog exists and when
        // the dialog has no such view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
