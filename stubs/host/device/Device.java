// Device stand-in for running the app here (not part of the app): the Robolectric run behind the
// start command. It boots the phone, launches the app, prints the screen, then reads steps from
// System.in (one a line) until "quit" or end of input, printing the screen after each.
// Not named *Test, so surefire doesn't run it; device.Start runs it through JUnitCore.
package device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", // 1080 x 1920 px, a common phone
        shadows = CameraBitmap.class)         // real photos from the camera
@GraphicsMode(GraphicsMode.Mode.NATIVE)      // real pixels for "shot"
public class Device {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        phone.boot();
        System.out.println("device: booted; steps: " + Phone.STEPS);
        System.out.print(phone.launch());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            System.out.print(phone.step(line));
        }
    }
}
