/*
 * Finds the launcher activity from the package's launch intent instead of naming it. It then
 * checks that the activity is Intro, showing the name and phone fields and visible login and join
 * buttons. It uses the plain Robolectric runner and no server state.
 */
package zallera.tkp_push_message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheLoginForm() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the launcher class is not an Activity, which fails the test before
        // anything is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(Intro.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.name_edittext) instanceof EditText);
        assertTrue(activity.findViewById(R.id.phonenumber_edittext) instanceof EditText);
        ImageButton login = activity.findViewById(R.id.login_button);
        ImageButton join = activity.findViewById(R.id.join_member_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, join.getVisibility());
    }
}
