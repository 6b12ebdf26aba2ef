/*
 * The start: runs the app under Robolectric as Android would. The stand-in media store serves
 * the folder named on the command line, MainSettingActivity is launched, sharing is switched on
 * through its share toggle when it is off, the services that the app starts or binds are created
 * through ServiceHost, and the main looper runs. The server stays up on 127.0.0.1 until standard
 * input closes or the given number of seconds pass.
 *
 * Usage: AppStart FOLDER [SECONDS]
 */
package androidhost;

import android.Manifest;
import android.app.Application;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mk.app.service.dlna.services.DLNAService;
import mk.app.service.dlna.services.R;
import mk.app.service.dlna.setting.MainSettingActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * main passes the folder and the seconds to the Robolectric test through system properties, runs
 * it with JUnitCore, prints each failure's trace and exits with 0 on success, 1 on failure and 2
 * when the folder is missing; with no seconds, or 0, the serve loop ends only when standard input
 * closes.
 */
public class AppStart {

    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: AppStart FOLDER [SECONDS]");
            System.exit(2);
        }
        System.setProperty("appstart.folder", new File(args[0]).getAbsolutePath());
        System.setProperty("appstart.seconds", args.length > 1 ? args[1] : "0");
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private volatile boolean mInputClosed = false;

        @Test
        public void serve() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MediaStoreStandIn.install(new File(System.getProperty("appstart.folder")));
            WifiStandIn.connect(app);
            ServiceHost host = new ServiceHost(app, DLNAService.class);

            MainSettingActivity activity = Robolectric.buildActivity(MainSettingActivity.class).setup().get();
            ToggleButton share = activity.findViewById(R.id.btnDlnaOn);
            if (!share.isChecked()) {
                share.performClick();
            }
            host.pump();

            String url = waitForServer(host);
            System.out.println("Description: " + url);
            System.out.println("Server process: " + ProcessHandle.current().pid());
            System.out.flush();

            Thread input = new Thread(() -> {
                try {
                    InputStream in = System.in;
                    while (in.read() != -1) {
                        // keep reading until the input closes
                    }
                } catch (IOException e) {
                    // closed
                }
                mInputClosed = true;
            });
            input.setDaemon(true);
            input.start();
            long seconds = Long.parseLong(System.getProperty("appstart.seconds"));
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
            while (!mInputClosed && System.currentTimeMillis() < end) {
                host.pump();
                Thread.sleep(100);
            }
            host.stopAll();
            Thread.sleep(2000);
        }

        private static String waitForServer(ServiceHost host) throws InterruptedException {
            for (int i = 0; i < 300; i++) {
                host.pump();
                DLNAService service = host.get(DLNAService.class);
                if (service != null && service.getServer() != null && service.getServer().getHost() != null) {
                    String url = service.getServer().getURL() + "/description/fetch";
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        if (connection.getResponseCode() == 200) {
                            return url;
                        }
                    } catch (IOException e) {
                        // not up yet
                    }
                }
                Thread.sleep(100);
            }
            throw new IllegalStateException("the media server did not come up");
        }
    }
}
