package be.pellatix.red.mobile.android.ipaper;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see README.md): starts the backend stand-in, launches the app from the
 * launcher and prints the screen it settles on.
 */
@RunWith(FreshAppRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        try {
            host.launch(host.launcherIntent());
            System.out.println(host.describe());
        } finally {
            host.stop();
        }
    }
}
