package zallera.tkp_push_message;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;
import zallera.tkp_push_message.util.TKPUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the jobs' tests: each test starts with the stand-in server freshly seeded and no issue
 * codes cached, as after a fresh start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        // Issue codes are cached statically and would carry over between tests. Clearing them
        // makes each test fetch them again.
        TKPUtil.setIssueCodes(null);
    }

    /** Runs the main looper, where the app's requests answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A condition not met within 15 seconds fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idle runs before each check, so replies already queued are handled even when the
            // condition is already true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The pause lets the server thread answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text a TextView of the screen shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Keeps a log-in as Intro does after LogInMember answers. */
    public static void logIn(String userkey, String name, String phone) {
        TKPUtil.setIsLogin(RuntimeEnvironment.getApplication(), true);
        TKPUtil.setName(RuntimeEnvironment.getApplication(), name);
        TKPUtil.setPhoneNumber(RuntimeEnvironment.getApplication(), phone);
        TKPUtil.setUserkey(RuntimeEnvironment.getApplication(), userkey);
    }
}
