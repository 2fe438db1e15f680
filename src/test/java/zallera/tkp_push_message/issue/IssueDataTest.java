/*
 * Tests the issue detail screen IssueData. open logs a user in, starts the screen with an issue id
 * and an unread count, and waits until the title shows. The menu helpers press navi_right and read
 * or click the latest PopupMenu. started checks the request code of the screen a menu item opens,
 * answer checks an alert's message and presses one of its buttons, and progress picks a row of
 * ProgressSelectDialog. One test follows a single issue through display, the editing screens,
 * entering the talk, progress and completion; the other checks which menu items each role and
 * issue state gets.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import standin.State;
import zallera.tkp_push_message.Main;
import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IssueDataTest extends ServerTest {

    private static IssueData open(String userkey, String name, int issueId, int unread) {
        logIn(userkey, name, "010");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueData.class)
                .putExtra("issue_id", issueId).putExtra("unread_cnt", unread);
        IssueData activity = Robolectric.buildActivity(IssueData.class, intent).setup().get();
        // title_tv stays empty until the issue is loaded, so callers can read every field once
        // open returns.
        waitFor(() -> text(activity, R.id.title_tv).length() > 0);
        return activity;
    }

    /** Opens the menu and gives its titles. */
    private static String menu(Activity activity) {
        activity.findViewById(R.id.navi_right).performClick();
        StringBuilder s = new StringBuilder();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Titles are joined with a trailing '|', for example "A|B|", the form the assertions
        // compare against.
        for (int i = 0; i < popup.getMenu().size(); i++) s.append(popup.getMenu().getItem(i).getTitle()).append('|');
        return s.toString();
    }

    private static void pick(Activity activity, String title) {
        menu(activity);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Calls the menu's listener directly instead of clicking a view. Every item whose
            // title matches fires, and a title missing from the menu does nothing.
            if (title.contentEquals(item.getTitle())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    /** Picks a menu item that starts a screen for a result; gives its intent. */
    private static Intent started(Activity activity, String title, int request) {
        pick(activity, title);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    private static void answer(String message, int button) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // button is a DialogInterface.BUTTON_* constant, so one helper serves both answers.
        alert.getButton(button).performClick();
    }

    /** Picks a row of ProgressSelectDialog (0 = 100%). */
    private static void progress(Activity activity, int row) {
        activity.findViewById(R.id.progress_ll).performClick();
        ProgressSelectDialog dialog = (ProgressSelectDialog) ShadowDialog.getLatestDialog();
        // The list is found by position, as the second child of the dialog content's first child.
        // Rows run from 100% at 0 down to 0% at 5, so row 0 selects 100%.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ListView rows = (ListView) content.getChildAt(1);
        assertEquals("100%", rows.getAdapter().getItem(0));
        assertEquals("0%", rows.getAdapter().getItem(5));
        rows.performItemClick(null, row, row);
    }

    private static int progressImage(Activity activity) {
        // Compares the progress level by the drawable resource the background was created from,
        // for example progress_2 or progress_5.
        return shadowOf(((ImageView) activity.findViewById(R.id.progress)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheIssueAndChangesItThroughItsMenu() {
        logIn("u1001", "김민준", "01011110001");
        Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> TKPUtil.getIssueCodes() != null);
        // Badge 7 minus the unread count of 3 passed to open gives the 4 checked after entering
        // the talk.
        TKPUtil.setBadge(RuntimeEnvironment.getApplication(), 7);
        IssueData activity = open("u1001", "김민준", 1, 3);
        ShadowActivity shadow = shadowOf(activity);
        State.Issue issue = server.state().issue(1);

        String shown = "";
        for (int id : new int[] {R.id.title_tv, R.id.importance, R.id.issue_code, R.id.agree_need, R.id.complete_dt_tv,
                R.id.name_tv, R.id.members_tv, R.id.observers_tv, R.id.message_tv}) shown += text(activity, id) + "|";
        // Fields are read in this order: title, importance, division, agreement flag, due date,
        // creator, members, observers and message, each followed by '|'.
        assertEquals("2라인 컨베이어 소음|긴급|설비|동의필요|2026-12-20|김민준|이서연, 박지훈|최수아|" + issue.message + "|", shown);
        assertEquals(R.drawable.progress_2, progressImage(activity));

        Intent edit = started(activity, "이슈 수정", 1010);
        assertEquals(IssueCreate.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("issue_id", 0));
        assertEquals(MemberList.MemberListMode.ObserverListModeEdit.ordinal(),
                started(activity, "참조자 추가", 1016).getIntExtra("mode", -1));
        Intent members = started(activity, "참여자 추가", 1013);
        assertEquals(MemberList.MemberListMode.MemberListModeEdit.ordinal(), members.getIntExtra("mode", -1));
        // MemberList changed the participants: the screen reloads them
        server.state().updateIssue(Map.of("issue_id", "1", "member", "u1002;"));
        shadow.receiveResult(members, Activity.RESULT_OK, null);
        waitFor(() -> text(activity, R.id.members_tv).equals("이서연"));

        // entering the talk lowers the badge by the issue's unread count
        activity.findViewById(R.id.enter_talk_btn).performClick();
        Intent talk = shadow.getNextStartedActivity();
        assertEquals(IssueTalk.class.getName(), talk.getComponent().getClassName());
        assertEquals(1, talk.getIntExtra("issue_id", 0));
        assertEquals(4, TKPUtil.getBadge(activity));
        // Entering the talk sets result code 2002, which IssueList treats as a reload.
        assertEquals(2002, shadow.getResultCode());

        // 100% asks to request the agreement
        progress(activity, 0);
        // Row 0 stores progress 5 and switches the image to progress_5 before the question is
        // asked.
        waitFor(() -> progressImage(activity) == R.drawable.progress_5);
        assertEquals(5, issue.progress);
        answer("100%를 선택하였습니다.\n팀원들에게 완료 동의를 요청하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        // Confirming sets state R and appends a line to issue 1's talk; it is the ninth line, read
        // at index 8 below.
        waitFor(() -> "R".equals(issue.state) && server.state().talkOf(1).size() == 9);
        assertEquals("request", server.state().talkOf(1).get(8).type());

        pick(activity, "완료");
        waitFor(() -> "C".equals(issue.state) && activity.isFinishing());
        // Completion finishes the screen with 2001, the code IssueList reloads on.
        assertEquals(2001, shadow.getResultCode());
    }

    @Test
    public void menuFollowsRoleAndState() {
        State s = server.state();
        // creator, in progress, agreement needed
        IssueData a = open("u1001", "김민준", 1, 0);
        assertEquals("참여자 추가|참조자 추가|완료 요청|이슈 수정|이슈 삭제|", menu(a));
        pick(a, "이슈 삭제");
        answer("해당 이슈를 삭제하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        // Deleting sets state D and finishes with 2001. The next open sees the deleted issue.
        waitFor(() -> "D".equals(s.issue(1).state) && a.isFinishing());
        assertEquals(2001, shadowOf(a).getResultCode());
        // creator, deleted
        IssueData d = open("u1001", "김민준", 1, 0);
        // A deleted issue offers only restore beside the two add items; restore sets the state
        // back to P.
        assertEquals("참여자 추가|참조자 추가|복구|", menu(d));
        pick(d, "복구");
        waitFor(() -> "P".equals(s.issue(1).state));
        // creator, awaiting agreement
        assertEquals("참여자 추가|참조자 추가|완료|이슈 수정|이슈 삭제|", menu(open("u1002", "이서연", 2, 0)));
        // creator, no agreement needed; 100% offers completion
        IssueData n = open("u1004", "최수아", 5, 0);
        // Issue 5 needs no agreement, so the 100% question offers completion directly and the
        // state goes to C without passing through R.
        assertEquals("참여자 추가|참조자 추가|완료|이슈 수정|이슈 삭제|", menu(n));
        progress(n, 0);
        waitFor(() -> s.issue(5).progress == 5);
        answer("100%를 선택하였습니다.\n완료 처리를 하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "C".equals(s.issue(5).state));
        // creator, complete
        IssueData c = open("u1003", "박지훈", 3, 0);
        // A complete issue offers only cancel-completion, which returns the state to P.
        assertEquals("참여자 추가|참조자 추가|완료 취소|", menu(c));
        pick(c, "완료 취소");
        waitFor(() -> "P".equals(s.issue(3).state));
        // member, awaiting agreement: asked on open, and 완료 동의 in the menu
        IssueData m = open("u1001", "김민준", 2, 0);
        // The agreement question appears as soon as the screen opens. The negative button declines
        // it, and the menu still offers agreement.
        answer("\"완료 동의\"요청이 들어왔습니다.\n동의 하시겠습니까?\n취소 후 동의는 \"메뉴\"에서 할 수 있습니다.",
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals("참여자 추가|참조자 추가|완료 동의|", menu(m));
        pick(m, "완료 동의");
        // Agreeing adds the member's userkey to the issue's agreed list.
        waitFor(() -> s.issue(2).agreed.contains("u1001"));
        // member, in progress; someone else
        assertEquals("참여자 추가|참조자 추가|", menu(open("u1002", "이서연", 1, 0)));
        // u1004 on issue 1 gets only the observer add item.
        assertEquals("참조자 추가|", menu(open("u1004", "최수아", 1, 0)));
    }
}
