/*
 * Drives the issue creation screen under Robolectric against the test server. It logs in, lets
 * Main load the issue codes, opens IssueCreate for a new issue or an edit, and works its spinners,
 * calendar dialog, group buttons and member pickers. The helpers share that flow: open builds the
 * screen, pick feeds a MemberList result back, clickDay finds a calendar cell, and
 * alertAfterCreate presses create and reads the alert. One test creates issue 6 and then edits it,
 * checking what the server stored; the other checks that the validation alerts come one at a time
 * in a fixed order and that nothing is stored.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.State;
import zallera.tkp_push_message.Main;
import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IssueCreateTest extends ServerTest {

    /** Spinners report a choice after layout, with the chosen view, as on a device. */
    @Before
    public void realSpinners() {
        // System properties are JVM-wide, so shadowSpinners clears this one after each test to
        // keep it from reaching test classes that run later in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Logs u1001 in, lets Main cache the issue codes and opens IssueCreate (issue_id > -1 edits). */
    private static IssueCreate open(int issueId) {
        // Main is set up before IssueCreate so the issue codes are cached in TKPUtil; the wait
        // holds until getIssueCodes is no longer null.
        logIn("u1001", "김민준", "01011110001");
        Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> TKPUtil.getIssueCodes() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueCreate.class).putExtra("issue_id", issueId);
        IssueCreate activity = Robolectric.buildActivity(IssueCreate.class, intent).setup().get();
        LinearLayout groups = activity.findViewById(R.id.group_container);
        // open returns only once group_container holds its two children, so callers can click
        // child 1 straight away.
        waitFor(() -> groups.getChildCount() == 2);
        return activity;
    }

    /** Opens MemberList from the control and hands back the people picked (userkey, name, ...). */
    private static ShadowActivity.IntentForResult pick(IssueCreate activity, int control, String... people) {
        activity.findViewById(control).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Builds a JSON array from name pairs. For example ("u1002", "A", "u1006", "B") gives
        // [{"userkey":"u1002","name":"A"},{"userkey":"u1006","name":"B"}]. people must have an
        // even length, or people[i + 1] throws.
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < people.length; i += 2) {
            list.append(i == 0 ? "" : ",").append("{\"userkey\":\"").append(people[i]).append("\",\"name\":\"").append(people[i + 1]).append("\"}");
        }
        // Delivers the list as if MemberList had returned RESULT_OK with select_list. The started
        // request is returned so callers can check its mode extra and request code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("select_list", list + "]"));
        return started;
    }

    private static String alertAfterCreate(IssueCreate activity) {
        activity.findViewById(R.id.create_btn).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Walks the view tree depth-first and clicks each enabled CheckedTextView whose getDate equals
     * day. Disabled cells are skipped. getDate is called reflectively instead of through a cast to
     * a calendar class.
     */
    private static void clickDay(View view, CalendarDay day) throws Exception {
        if (view instanceof CheckedTextView && view.isEnabled()) {
            java.lang.reflect.Method date = view.getClass().getMethod("getDate");
            date.setAccessible(true);
            if (day.equals(date.invoke(view))) view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickDay(((ViewGroup) view).getChildAt(i), day);
        }
    }

    @Test
    public void createsAndEditsAnIssue() throws Exception {
        IssueCreate activity = open(-1);
        Spinner importance = activity.findViewById(R.id.importance_spinner);
        Spinner division = activity.findViewById(R.id.issue_code_spinner);
        assertEquals(2, importance.getCount());   // 보통 is not usable
        assertEquals("중요", importance.getItemAtPosition(1));
        // Position 2 of the division spinner is the one chosen before create, and it is stored as
        // division_3.
        assertEquals("안전", division.getItemAtPosition(2));

        // bring in u1001's own issue
        activity.findViewById(R.id.navi_right).performClick();
        // navi_right opens a dialog that lists the user's own issues; picking row 0 copies that
        // issue into the form.
        ListView own = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        waitFor(() -> own.getAdapter() != null);
        assertEquals(1, own.getAdapter().getCount());   // issue 4 is deleted
        own.performItemClick(own.getAdapter().getView(0, null, own), 0, 0);
        waitFor(() -> text(activity, R.id.title_et).equals("2라인 컨베이어 소음"));
        assertEquals("2026-12-20", text(activity, R.id.complete_dt_tv));
        assertEquals("직접선택 : 이서연, 박지훈", text(activity, R.id.members_tv));
        assertEquals("최수아", text(activity, R.id.observers_tv));

        // due date from the calendar
        activity.findViewById(R.id.complete_dt_tv).performClick();
        Dialog calendarDialog = ShadowDialog.getLatestDialog();
        MaterialCalendarView calendar = calendarDialog.findViewById(R.id.calendar);
        shadowOf(Looper.getMainLooper()).idle();   // lays the month pages out
        CalendarDay shown = calendar.getCurrentDate();
        // Day 24 of whichever month the calendar shows keeps the test independent of the current
        // date. dueDate is then formatted as yyyy-MM-dd, the form complete_dt_tv is expected to
        // show.
        CalendarDay day = CalendarDay.from(shown.getYear(), shown.getMonth(), 24);
        clickDay(calendar, day);
        calendarDialog.findViewById(R.id.ok_btn).performClick();
        String dueDate = TKPUtil.convertDateToStr(day.getDate(), "yyyy-MM-dd");
        assertEquals(dueDate, text(activity, R.id.complete_dt_tv));

        // participants: own group button, main group, then MemberList
        LinearLayout groups = activity.findViewById(R.id.group_container);
        // Clicking the second group button puts that group's members into members_tv under the
        // group's name.
        groups.getChildAt(1).performClick();
        waitFor(() -> text(activity, R.id.members_tv).equals("설비개선 TF : 이서연, 박지훈"));
        ((Spinner) activity.findViewById(R.id.main_group_spinner)).setSelection(2);
        waitFor(() -> text(activity, R.id.members_tv).equals("품질 대표그룹 : 이서연, 정하준, 강지민"));
        // A MemberList pick replaces the main group's three members; the label switches to the
        // direct-selection form with only the two picked names.
        ShadowActivity.IntentForResult members = pick(activity, R.id.select_member_btn, "u1002", "이서연", "u1006", "강지민");
        assertEquals(MemberList.MemberListMode.MemberListModeAdd.ordinal(), members.intent.getIntExtra("mode", -1));
        assertEquals(1013, members.requestCode);
        assertEquals("직접선택 : 이서연, 강지민", text(activity, R.id.members_tv));
        ShadowActivity.IntentForResult observers = pick(activity, R.id.edit_observer_btn, "u1004", "최수아", "u1003", "박지훈");
        assertEquals(MemberList.MemberListMode.ObserverListModeAdd.ordinal(), observers.intent.getIntExtra("mode", -1));
        assertEquals(1016, observers.requestCode);
        assertEquals("최수아, 박지훈", text(activity, R.id.observers_tv));

        // back from group editing, the main groups are the server's as they are now
        server.state().groups.remove(1);
        activity.findViewById(R.id.edit_group_btn).performClick();
        ShadowActivity.IntentForResult groupList = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1011, groupList.requestCode);
        shadowOf(activity).receiveResult(groupList.intent, Activity.RESULT_OK, null);
        Spinner mainGroups = activity.findViewById(R.id.main_group_spinner);
        waitFor(() -> mainGroups.getCount() == 2 && groups.getChildCount() == 2);
        // With one group removed, the group that was at position 2 is now at position 1, so the
        // label is the same as before.
        mainGroups.setSelection(1);
        waitFor(() -> text(activity, R.id.members_tv).equals("품질 대표그룹 : 이서연, 정하준, 강지민"));
        // Choosing the main group replaced the members with its three, so u1002 and u1006 are
        // picked again to match created.members.
        pick(activity, R.id.select_member_btn, "u1002", "이서연", "u1006", "강지민");

        ((EditText) activity.findViewById(R.id.title_et)).setText("안전 난간 교체");
        // Traced through the assertion below: importance position 1 is stored as importance_1,
        // division position 2 as division_3, and issue_complete position 1 as agreeneed N.
        importance.setSelection(1);
        division.setSelection(2);
        ((Spinner) activity.findViewById(R.id.issue_complete_spinner)).setSelection(1);
        activity.findViewById(R.id.create_btn).performClick();
        // The server starts with five issues (createAlertsInOrder checks that count), so the new
        // issue gets id 6.
        waitFor(() -> server.state().issue(6) != null && activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        State.Issue created = server.state().issue(6);
        assertEquals("안전 난간 교체", created.title);
        // insertId is the logged-in userkey u1001; completeDt must equal the date picked in the
        // calendar.
        assertEquals("u1001|importance_1|division_3|N|" + dueDate,
                String.join("|", created.insertId, created.importanceCode, created.issueCode, created.agreeneed, created.completeDt));
        assertEquals(List.of("u1002", "u1006"), created.members);
        assertEquals(List.of("u1004", "u1003"), created.observers);

        // edit it
        IssueCreate edit = open(6);
        waitFor(() -> text(edit, R.id.title_et).equals("안전 난간 교체"));
        assertEquals("수정하기", text(edit, R.id.create_btn));
        ((EditText) edit.findViewById(R.id.title_et)).setText("안전 난간 전면 교체");
        edit.findViewById(R.id.create_btn).performClick();
        // created is the same State.Issue object as before, so the edit shows up through it.
        // Unchanged members and an issue count still at 6 show that the edit updated issue 6
        // rather than inserting a new one.
        waitFor(() -> created.title.equals("안전 난간 전면 교체") && edit.isFinishing());
        assertEquals(List.of("u1002", "u1006"), created.members);
        assertEquals(6, server.state().issues.size());
    }

    @Test
    public void createAlertsInOrder() {
        IssueCreate activity = open(-1);
        // Each alertAfterCreate call presses create with one more field filled. The next alert
        // shows that the previous check passed, so the order is title, message, participants, a
        // participant other than oneself, then due date.
        assertEquals("제목을 입력해 주세요.", alertAfterCreate(activity));
        ((EditText) activity.findViewById(R.id.title_et)).setText("제목");
        assertEquals("내용을 입력해 주세요.", alertAfterCreate(activity));
        ((EditText) activity.findViewById(R.id.message_et)).setText("내용");
        assertEquals("참여자를 선택해 주세요.", alertAfterCreate(activity));
        // Picking only the logged-in user u1001 passes the participant check but fails the one
        // that requires someone else.
        pick(activity, R.id.select_member_btn, "u1001", "김민준");
        assertEquals("자신 외의 다른 참여자를 선택해 주세요.", alertAfterCreate(activity));
        pick(activity, R.id.select_member_btn, "u1001", "김민준", "u1002", "이서연");
        ((TextView) activity.findViewById(R.id.complete_dt_tv)).setText("");
        assertEquals("완료기일을 선택해 주세요.", alertAfterCreate(activity));
        // Still five issues: none of the rejected presses stored anything.
        assertEquals(5, server.state().issues.size());
    }
}
