/*
 * Drives the Intro screen under Robolectric against the server state supplied by ServerTest. The
 * tests cover a successful sign-in that stores the user and the FCM token, the alerts for blank
 * fields and for a person who has not signed up, and a launch while already logged in. In that
 * case Intro forwards push extras to Main, which opens MessageMain for a "seq" push or IssueList
 * for an "issue_id" push.
 */
package zallera.tkp_push_message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.State;
import zallera.tkp_push_message.issue.IssueList;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntroTest extends ServerTest {

    /**
     * Starts Intro through the package's launch intent, as the launcher would, and runs it through
     * setup.
     */
    static Intro launchIntro() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(Intro.class, launch).setup().get();
    }

    /** Types name and phone, presses login and gives the message of the alert that comes up. */
    static String loginAlert(Intro intro, String name, String phone) {
        // The alert that is current before the click is kept, so that a new alert can be told
        // apart from one left by an earlier call on the same screen.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) intro.findViewById(R.id.name_edittext)).setText(name);
        ((EditText) intro.findViewById(R.id.phonenumber_edittext)).setText(phone);
        intro.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void logInOpensMainKeepsTheUserAndSendsTheToken() {
        State.Person person = server.state().person("u1001");
        Intro intro = launchIntro();
        ((EditText) intro.findViewById(R.id.name_edittext)).setText(person.name);
        ((EditText) intro.findViewById(R.id.phonenumber_edittext)).setText(person.phone);
        intro.findViewById(R.id.login_button).performClick();

        // Both conditions are awaited together: Intro finishing, and the server-side person
        // holding the device's current token.
        waitFor(() -> intro.isFinishing() && person.token.equals(FirebaseInstanceId.getInstance().getToken()));
        assertEquals(Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The login flag, userkey, name and phone must all be saved after the sign-in.
        assertTrue(TKPUtil.getIsLogin(intro));
        assertEquals("u1001", TKPUtil.getUserkey(intro));
        assertEquals(person.name, TKPUtil.getName(intro));
        assertEquals(person.phone, TKPUtil.getPhoneNumber(intro));
    }

    @Test
    public void logInAlertsOnEmptyFieldsAndOnAPersonNotSignedUp() {
        State.Person notSignedUp = server.state().person("u1008");
        Intro intro = launchIntro();

        // These are checked in order: an empty name, then an empty phone with a non-empty name,
        // then a well-formed pair belonging to u1008, who has not signed up.
        assertEquals("\uc774\ub984\uc744 \uc785\ub825\ud574 \uc8fc\uc138\uc694", loginAlert(intro, "", "01011110001"));
        assertEquals("\uc804\ud654\ubc88\ud638\ub97c \uc785\ub825\ud574 \uc8fc\uc138\uc694", loginAlert(intro, "x", ""));
        assertEquals("\ub4f1\ub85d\ub41c \ud68c\uc6d0\uc774 \uc544\ub2d9\ub2c8\ub2e4",
                loginAlert(intro, notSignedUp.name, notSignedUp.phone));
        // After all three refusals no userkey is stored and no screen is started.
        assertEquals("", TKPUtil.getUserkey(intro));
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void openingLoggedInSendsTheTokenAndPassesPushExtrasOnToTheirScreens() {
        State.Person person = server.state().person("u1002");
        logIn("u1002", person.name, person.phone);

        // The push sequence number 6 must reach Intro and be handed on through Main to
        // MessageMain.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), Intro.class).putExtra("seq", 6);
        Intro intro = Robolectric.buildActivity(Intro.class, tap).setup().get();
        // A logged-in launch finishes Intro during setup itself, with no wait needed, while the
        // token is still sent, as the check after it shows.
        assertTrue(intro.isFinishing());
        Intent toMain = shadowOf(intro).getNextStartedActivity();
        assertEquals(6, toMain.getIntExtra("seq", -1));
        waitFor(() -> person.token.equals(FirebaseInstanceId.getInstance().getToken()));
        Activity main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        Intent toMessages = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageMain.class.getName(), toMessages.getComponent().getClassName());
        assertEquals(6, toMessages.getIntExtra("seq", -1));

        // Here "seq" is -1 and "issue_id" is set, so Main routes to IssueList instead and passes
        // both issue_id and type.
        tap = new Intent(RuntimeEnvironment.getApplication(), Intro.class)
                .putExtra("seq", -1).putExtra("issue_id", 2).putExtra("type", "talk");
        intro = Robolectric.buildActivity(Intro.class, tap).setup().get();
        toMain = shadowOf(intro).getNextStartedActivity();
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        Intent toIssues = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueList.class.getName(), toIssues.getComponent().getClassName());
        assertEquals(2, toIssues.getIntExtra("issue_id", -1));
        assertEquals("talk", toIssues.getStringExtra("type"));
    }
}
