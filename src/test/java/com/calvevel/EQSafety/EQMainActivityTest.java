package com.calvevel.EQSafety;

import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EQMainActivityTest extends EQAppTestBase {

    @Test
    public void startLoadsTheConfigAndFillsTheEventScreen() throws Exception {
        EQMainActivity main = launch();
        waitFor(() -> ((TextView) main.findViewById(R.id.txtEventTitle)).getText().length() > 0, 10000);
        assertEquals("Event", main.getSupportActionBar().getTitle());
        assertEquals("Riverbend Summer Fair", ((TextView) main.findViewById(R.id.txtEventTitle)).getText().toString());
    }
}
