package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.lantarex.thinpin.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void freshInstallShowsNotPinnedAndStartsTheService() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        PinnedActivity activity = host.launch(launcher);

        assertNotNull("service started", host.service);
        assertTrue(host.screen(), host.screen().startsWith("Not pinned"));
        assertTrue(host.screen(), host.screen().contains("2.2.6-32106e43"));
        ImageView icon = activity.findViewById(R.id.pin_status_icon);
        assertEquals(R.drawable.ic_pin_off_black_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
