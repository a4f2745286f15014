/*
 * Inflates every layout resource the app declares and gathers each failure instead of stopping at
 * the first, so one run names all broken layouts.
 */
package com.garvefen.hp;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout of the app inflates with the app's theme: its views, their classes and attributes exist. */
    @Test
    public void everyLayoutInflates() throws Exception {
        // The theme wrapper lets the theme attributes that layouts reference resolve as they do in
        // the app.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        for (Field field : R.layout.class.getFields()) {
            try {
                // Each public field of R.layout holds a layout id; attaching to a fresh
                // FrameLayout gives the root real layout params.
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
