/*
 * Checks the React Native side of the app: that MainApplication's host registers KapturePackage
 * and that its single Kapture module reaches the chat SDK. Each test gets Kapture the way React
 * Native would, through the host's package list, with a plain started activity as the front
 * screen. It checks what the module's promise resolves to and what it starts or clears. Each test
 * begins from reset SDK state pointed at the local servers, and tearDown signs the SDK out.
 */
package in.zaldevio.kapture;

import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.solnebex.kapchatsdk.KapchatConnection;
import com.solnebex.kapchatsdk.KapchatServers;
import com.solnebex.kapchatsdk.KapchatService;
import com.solnebex.kapchatsdk.KapchatTestSupport;
import com.solnebex.kapchatsdk.activity.KapchatScreenActivity;

import in.zaldevio.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KaptureTest {
    /**
     * The activity behind each ReactApplicationContext; screens opened from React Native are
     * started from it.
     */
    private Activity front;
    private final ArrayList<Object> resolved = new ArrayList<>();
    /**
     * Both outcomes go into one list: a resolve adds its first argument, a reject adds "rejected",
     * so resolved.get(0) shows which happened.
     */
    private final PromiseImpl promise = new PromiseImpl(args -> resolved.add(args[0]), args -> resolved.add("rejected"));

    @Before
    public void setUp() throws Exception {
        KapchatTestSupport.reset();
        KapchatServers.pointAtThisMachine();
        front = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        KapchatServers.signOut();
    }

    /** What React Native does with the app: asks MainApplication's host for its packages. */
    @SuppressWarnings("unchecked")
    static List<ReactPackage> packages() throws Exception {
        // getPackages is protected in ReactNativeHost, so it is reached by reflection as the
        // bridge itself would call it.
        ReactNativeHost host = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        return (List<ReactPackage>) getPackages.invoke(host);
    }

    private Kapture kapture() throws Exception {
        for (ReactPackage reactPackage : packages()) {
            if (reactPackage instanceof KapturePackage) {
                // Takes the first module of the first KapturePackage found, with a new context
                // each call.
                return (Kapture) reactPackage.createNativeModules(new ReactApplicationContext(front)).get(0);
            }
        }
        throw new AssertionError("no KapturePackage");
    }

    @Test
    public void theAppRegistersKapturePackageWhichGivesOneKaptureModulePerContext() throws Exception {
        KapturePackage kapturePackage = null;
        // Keeps the last KapturePackage in the list; if none is registered, kapturePackage stays
        // null and the test fails on the call below.
        for (ReactPackage reactPackage : packages()) {
            if (reactPackage instanceof KapturePackage) {
                kapturePackage = (KapturePackage) reactPackage;
            }
        }
        ReactApplicationContext context = new ReactApplicationContext(front);
        List<NativeModule> modules = kapturePackage.createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("Kapture", modules.get(0).getName());
        // A second context must get a new Kapture instance, not the one made for the first.
        assertNotSame(modules.get(0), kapturePackage.createNativeModules(new ReactApplicationContext(front)).get(0));
        assertTrue(kapturePackage.createViewManagers(context).isEmpty());
    }

    @Test
    public void openChatSignsInAndStartsTheChatScreen() throws Exception {
        String customer = KapchatServers.newCustomer();
        // Uses the keys that KapchatServers configures for the local sign-in service, so the
        // sign-in succeeds.
        kapture().openChat(customer, KapchatServers.SUPPORT_KEY, KapchatServers.ENCRYPTION_KEY, promise);
        idle();

        assertEquals("Chat Opened.", resolved.get(0));
        // The chat screen is started from the front activity, while the service is started on the
        // application, so each is read from its own shadow.
        Intent screen = shadowOf(front).getNextStartedActivity();
        assertEquals(KapchatScreenActivity.class.getName(), screen.getComponent().getClassName());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KapchatService.class.getName(), service.getComponent().getClassName());
        assertEquals(customer, service.getStringExtra("userName"));
    }

    @Test
    public void signoutSignsTheSdkOut() throws Exception {
        KapchatServers.signIn(KapchatServers.newCustomer());
        kapture().signout(promise);
        idle();

        assertEquals("Signout.", resolved.get(0));
        // Signout must drop the connection and blank both the stored user name and password.
        assertNull(KapchatConnection.mConnection);
        assertEquals("", preferences().getString("userName", ""));
        assertEquals("", preferences().getString("password", ""));
    }
}
