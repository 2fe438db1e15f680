/*
 * Tests sign-up through JoinMember, opened from Intro's join button, against the server state.
 * After a valid application the person is marked signed up with the chosen department, a toast
 * confirms it, and logging in then reaches Main. Each refusal shows its own alert and keeps the
 * screen open: a name and phone not on the roster, a person already signed up, and an empty
 * department list.
 */
package zallera.tkp_push_message;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JoinMemberTest extends ServerTest {

    /** Opens JoinMember from Intro's join button and waits for the departments. */
    private JoinMember openFromIntro() {
        Intro intro = IntroTest.launchIntro();
        intro.findViewById(R.id.join_member_button).performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(JoinMember.class.getName(), started.getComponent().getClassName());
        JoinMember join = Robolectric.buildActivity(JoinMember.class, started).setup().get();
        Spinner spinner = join.findViewById(R.id.department_spinner);
        // A non-null spinner adapter is taken to mean the department request has returned. This
        // also holds when the department list is empty.
        waitFor(() -> spinner.getAdapter() != null);
        return join;
    }

    private static void apply(JoinMember join, String name, String phone) {
        ((EditText) join.findViewById(R.id.name_edittext)).setText(name);
        ((EditText) join.findViewById(R.id.phonenumber_edittext)).setText(phone);
        join.findViewById(R.id.apply_button).performClick();
    }

    @Test
    public void signUpWithADepartmentThenLogInWorks() {
        State state = server.state();
        State.Person person = state.person("u1007");
        JoinMember join = openFromIntro();
        Spinner spinner = join.findViewById(R.id.department_spinner);
        // The spinner lists exactly the server's departments, in the same order, so position 2 is
        // the third department.
        assertEquals(state.departments.size(), spinner.getAdapter().getCount());
        assertEquals(state.departments.get(2).deptName(), spinner.getAdapter().getItem(2));

        spinner.setSelection(2);
        apply(join, person.name, person.phone);
        waitFor(join::isFinishing);
        // The saved department id must be the one at the spinner position chosen, not a default.
        assertTrue(person.signedUp);
        assertEquals(state.departments.get(2).deptId(), person.deptId);
        assertEquals("\uc0ac\uc6a9\uc2e0\uccad\uc774 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4.", ShadowToast.getTextOfLatestToast());

        // A fresh Intro proves that the new account can log in straight away and reach Main.
        Intro intro = IntroTest.launchIntro();
        ((EditText) intro.findViewById(R.id.name_edittext)).setText(person.name);
        ((EditText) intro.findViewById(R.id.phonenumber_edittext)).setText(person.phone);
        intro.findViewById(R.id.login_button).performClick();
        waitFor(intro::isFinishing);
        assertEquals(Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applyShowsWhyItWasRefused() {
        State.Person signedUp = server.state().person("u1001");
        JoinMember join = openFromIntro();

        // u1007's real name with a phone number that does not match gives the roster alert.
        apply(join, server.state().person("u1007").name, "01099999999");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notOnRoster = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\ub4f1\ub85d\ub418\uc9c0 \uc54a\uc740 \uad6c\uc131\uc6d0\uc785\ub2c8\ub2e4\n\uad6c\uc131\uc6d0 \uc815\ubcf4\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694",
                shadowOf(notOnRoster).getMessage().toString());

        apply(join, signedUp.name, signedUp.phone);
        // The wait is for a different dialog from the first, because the first one is still the
        // latest until the second reply arrives.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notOnRoster);
        assertEquals("\uc774\ubbf8 \uc0ac\uc6a9\uc2e0\uccad\uc774 \uc644\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refusal closes the screen or marks u1007 as signed up.
        assertFalse(join.isFinishing());
        assertFalse(server.state().person("u1007").signedUp);
    }

    @Test
    public void applyWithNoDepartmentsSaysTheyDidNotLoad() {
        // The departments are cleared before the screen opens, so the spinner loads with no items.
        server.state().departments.clear();
        JoinMember join = openFromIntro();
        apply(join, server.state().person("u1007").name, server.state().person("u1007").phone);
        // No wait is needed here, because this alert appears straight from the click, without a
        // server reply.
        assertEquals("\ubd80\uc11c \uc815\ubcf4\ub97c \uac00\uc838\uc624\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(server.state().person("u1007").signedUp);
    }
}
