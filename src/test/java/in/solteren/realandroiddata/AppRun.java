package in.solteren.realandroiddata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way a user would, with Robolectric as its host: the stand-in TV box and the
 * portal stand-in, then MainActivity, its background work and a tap on Upload, printing what the
 * screen shows. Not in the default test run; started by: mvn -B test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void start() throws Exception {
        StandInDevice.setUp();
        Process portal = StandInDevice.startPortal();
        try {
            MainActivity activity = StandInDevice.startApp();
            System.out.println("== Status\n" + StandInDevice.shown(activity, R.id.status));
            System.out.println("== Report\n" + StandInDevice.shown(activity, R.id.report));
            StandInDevice.tapUpload(activity);
            System.out.println("== Status after Upload\n" + StandInDevice.shown(activity, R.id.status));
        } finally {
            StandInDevice.stopPortal(portal);
        }
    }
}
