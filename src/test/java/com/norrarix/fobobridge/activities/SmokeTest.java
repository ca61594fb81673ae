package com.norrarix.fobobridge.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(a);
        System.out.println("SMOKE title=" + a.getTitle());
    }
}
