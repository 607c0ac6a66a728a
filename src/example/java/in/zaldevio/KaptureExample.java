/*
 * Runs the app under Robolectric as an example, printing each step and saving a screenshot of the
 * chat screen. The example stands in for React Native: it collects the modules of
 * MainApplication's packages, finds Kapture and calls openChat. It then stands in for Android: it
 * creates the KapchatService the SDK asked to start and builds the chat screen recorded on the
 * front activity. Each step waits through runUntil, which drives the main looper while sign-in,
 * login and history loading run on other threads.
 */
package in.zaldevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solnebex.kapchatsdk.KapchatConnection;
import com.solnebex.kapchatsdk.KapchatHelper;
import com.solnebex.kapchatsdk.KapchatService;
import com.solnebex.kapchatsdk.R;
import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;

import in.zaldevio.kapture.Kapture;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The example that stubs/start.sh runs: the app under Robolectric, with the example playing React
 * Native's part (the packages of MainApplication's host, the modules, JavaScript's call of
 * Kapture.openChat) and Android's (starting the service and the screen the SDK asks for). It
 * prints what happens and saves a screenshot of the chat screen. It is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KaptureExample {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // These static addresses are read when the SDK's sign-in task runs and when the service
        // connects, so they must be set before openChat.
        KapchatHelper.Host = "localhost";
        KapchatHelper.serviceName = "localhost";
        KapchatHelper.mServiceName = "@localhost";
        KapchatHelper.loginUrl = "http://localhost:8085/login";

        // The React Native activity in front, and React Native's context.
        Activity reactActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(reactActivity);

        // React Native asks MainApplication's host for its packages and creates their modules.
        ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        // getPackages is not public on ReactNativeHost, so reflection with setAccessible reaches
        // it.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            // A TurboReactPackage is asked only for the Kapture module and returns null when it
            // has none; other packages hand over all their modules.
            if (reactPackage instanceof TurboReactPackage) {
                NativeModule module = ((TurboReactPackage) reactPackage).getModule(Kapture.NAME, reactContext);
                if (module != null) {
                    modules.add(module);
                }
            } else {
                modules.addAll(reactPackage.createNativeModules(reactContext));
            }
        }
        // If no module has Kapture.NAME, kapture stays null and the openChat call below throws
        // NullPointerException.
        Kapture kapture = null;
        for (NativeModule module : modules) {
            if (module.getName().equals(Kapture.NAME)) {
                kapture = (Kapture) module;
            }
        }

        // JavaScript: Kapture.openChat(customerCode, supportKey, encryptionKey)
        kapture.openChat(System.getProperty("kapture.customerCode", "alice"),
                System.getProperty("kapture.supportKey", "demo-support-key"),
                System.getProperty("kapture.encryptionKey", "demo-encryption-key"),
                new PromiseImpl(args -> print("promise resolved: " + args[0]), args -> print("promise rejected: " + args[0])));

        // Android starts the service the SDK asks for once its sign-in answered.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 20);
        // Robolectric only records startService, so the intent is taken from the shadow here. It
        // is null when 20 seconds passed without one, as when sign-in reported a failure to the
        // listener.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            print("sign-in failed: no service started");
            return;
        }
        // create then startCommand, with flags 0 and start id 1, plays the system's start of the
        // service with the intent the SDK built.
        Robolectric.buildService(KapchatService.class, service).create().startCommand(0, 1);
        // KapchatConnection.mConnection is the shared connection the service publishes, so its
        // authenticated state tells when login finished.
        runUntil(() -> KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated(), 20);
        print("service logged in: " + (KapchatConnection.mConnection != null && KapchatConnection.mConnection.isAuthenticated())
                + (KapchatConnection.mConnection != null ? " as " + KapchatConnection.mConnection.getUser() : ""));

        // Android launches the chat screen the SDK asked for.
        Intent screenIntent = shadowOf(reactActivity).getNextStartedActivity();
        // setup runs create, start and resume, so the layout and its RecyclerView exist before the
        // rows are read.
        KapchatScreenActivity screen = Robolectric.buildActivity(KapchatScreenActivity.class, screenIntent).setup().get();
        // A condition that never holds makes runUntil drive the looper for the full three seconds,
        // giving the screen time to load and lay out its rows.
        runUntil(() -> false, 3);
        RecyclerView list = screen.findViewById(R.id.chatListView);
        print("chat screen rows: " + list.getAdapter().getItemCount());
        // getChildCount counts only the rows laid out on screen, so fewer lines than the adapter's
        // item count may be printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            print("  " + ((TextView) row.findViewById(R.id.timestamp)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.message)).getText().toString().trim());
        }

        View window = screen.getWindow().getDecorView();
        // The decor view's size comes from the class qualifiers: w360dp at xhdpi, density 2, is
        // 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/kapture-chat-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screenshot: " + png.getPath());
        XMPPTCPConnection connection = KapchatConnection.mConnection;
        // The shared field is cleared before disconnecting, as KapchatHelper.disconnect does, so
        // nothing picks up the closing connection.
        KapchatConnection.mConnection = null;
        connection.disconnect();
    }

    private static void print(String line) {
        System.out.println("kapture: " + line);
    }

    /** Lets the app's main thread run until the condition holds or the time is up. */
    private static void runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The multiplication is done in long by 1000L. The loop re-checks the condition after each
        // idle, and the 50 ms sleep lets background threads make progress.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever was posted to the main thread when the condition turned true
        // or the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
