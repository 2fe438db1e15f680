package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the app's host would do it (Robolectric stands in for the phone): starts the
 * stand-in server, launches the launcher activity that the manifest names and prints what the
 * screen shows. With -Dname=... -Dphone=... it types them into the login form, presses the login
 * button and prints the screen that opens. Not one of the tests; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(activity);

        String name = System.getProperty("name");
        String phone = System.getProperty("phone");
        if (name == null || phone == null) {
            return;
        }
        Resources res = activity.getResources();
        ((EditText) activity.findViewById(res.getIdentifier("name_edittext", "id", app.getPackageName()))).setText(name);
        ((EditText) activity.findViewById(res.getIdentifier("phonenumber_edittext", "id", app.getPackageName()))).setText(phone);
        activity.findViewById(res.getIdentifier("login_button", "id", app.getPackageName())).performClick();
        Intent next = null;
        long end = System.currentTimeMillis() + 15000;
        while (next == null && System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        next = next != null ? next : shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            System.out.println("No screen opened; the login screen now shows:");
            print(activity);
            return;
        }
        Activity opened = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        print(opened);
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getName() + " ===");
        print(activity.getWindow().getDecorView(), activity.getResources(), "");
    }

    private static void print(View view, Resources res, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "";
            }
        }
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() > 0 ? " \"" + textView.getText() + "\""
                    : textView.getHint() != null ? " (hint \"" + textView.getHint() + "\")" : "";
        } else if (view.getContentDescription() != null) {
            text = " [" + view.getContentDescription() + "]";
        }
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), res, indent + "  ");
            }
        }
    }
}
