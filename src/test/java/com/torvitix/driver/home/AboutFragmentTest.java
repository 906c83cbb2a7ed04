/*
 * Opens MainActivity with no login step and selects the third drawer row. It checks that the
 * version label reads the version string resource followed by " 1.0". A click on the legal link
 * must then start WebviewActivity with the terms page's address in the web_url extra.
 */
package com.torvitix.driver.home;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torvitix.driver.R;
import com.torvitix.driver.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void aboutShowsVersionAndLegalOpensTheTermsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.lvDrawerMainAct);
        // Clicks position 2 with id 2. No row view is passed, so the click goes straight to the
        // list's item click listener.
        drawer.performItemClick(null, 2, 2);
        // Lets the work posted by the click run, so the selected screen's views exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.version) + " 1.0", ((TextView) main.findViewById(R.id.tvVersionCode)).getText().toString());

        main.findViewById(R.id.tvLegal).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://www.termshost.example/app/terms.php", next.getStringExtra("web_url"));
    }
}
