/*
 * Runs the example activity under Robolectric, then waits until a task queued after the example's
 * flush has run on the shared timer, and fails if that takes more than seventy seconds.
 */
package com.torroza.android.example;

import com.torroza.android.reports2.AdReport2Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Hosts the example under Robolectric and waits for its upload; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner
{
    @Test
    public void run() throws InterruptedException
    {
        // setup drives onCreate and the later lifecycle steps, so the example has run before the
        // wait begins.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        AdReport2Test.awaitUpload();
    }
}
