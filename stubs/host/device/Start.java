// Device stand-in for running the app here (not part of the app): the start command's main
// (tools/start.sh). Runs device.Device under Robolectric through JUnitCore.
package device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("device: " + failure.getTrace());
        }
        System.out.flush();
        // The app may leave threads running (timers, pools): end here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
