package com.elrelia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): launches the app as a phone's launcher would, prints the screen
 * reached and saves a picture of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        Activity screen = phone.launch();
        File png = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        Phone.screenshot(screen, png);
        System.out.println("Stand-in server: " + Phone.server().baseUrl());
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : Phone.texts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
