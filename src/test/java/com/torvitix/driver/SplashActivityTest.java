package com.torvitix.driver;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torvitix.driver.home.MainActivity;
import com.torvitix.driver.utility.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
    }

    @Test
    public void loggedInDriverGoesStraightToMainActivity() {
        new SessionManager(RuntimeEnvironment.getApplication()).setIsDriverLoggedIn(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginChecksEmailThenPasswordBeforeAnyRequest() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        EditText email = splash.findViewById(R.id.etEmail_splashAct);
        EditText password = splash.findViewById(R.id.etPassword_splashAct);

        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        assertEquals(splash.getString(R.string.validate_email), ShadowToast.getTextOfLatestToast());

        email.setText("driver@");
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        assertEquals(splash.getString(R.string.validate_invalidemail), ShadowToast.getTextOfLatestToast());

        email.setText("driver@example.com");
        password.setText("  ");
        splash.findViewById(R.id.btnLogin_splashAct).performClick();
        assertEquals(splash.getString(R.string.validate_password), ShadowToast.getTextOfLatestToast());
    }
}
