package com.QuateVex;

import static com.QuateVex.TestApp.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (README): serves stubs/webapp, starts AppActivity with Robolectric as the Android host, plays the
// WebView's part for the start page, custom3.js and custom.css, and prints what came back and what the page was given.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        AppActivity a = start();
        System.out.println("== AppActivity started; its WebUI loads " + shadowOf(webUI(a)).getLastLoadedUrl());
        for (String file : new String[] { "", "custom3.js", "custom.css" }) {
            System.out.println("== " + svcUrl() + file + " through the app:");
            System.out.println(body(request(a, svcUrl() + file)));
        }
        finishLoad(a);
        System.out.println("== JavaScript that the app ran in the page: " + lastJS(a));
    }
}
