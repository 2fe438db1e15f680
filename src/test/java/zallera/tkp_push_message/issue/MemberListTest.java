/*
 * Drives the MemberList screen under Robolectric against the ServerTest server. Each test logs in
 * as u1001 and starts the activity with a mode ordinal, a JSON select list and optional issue or
 * group extras. It waits for the list adapter, then reads rows, taps them, filters or presses the
 * right control. Outcomes are checked on screen, in the latest toast, in the result intent, or in
 * the server state once the screen is finishing. rows idles the main looper before reading, and
 * tap and every row assertion depend on that.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MemberListTest extends ServerTest {

    /** The rows on the screen, each name followed by "+" when its box shows checked. */
    static List<String> rows(ListView list) {
        // Idling the main looper lets posted adapter and filter updates lay out before children
        // are read; without it getChildCount could still show the previous rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        // Only laid-out child views are read, so a list longer than the screen would be cut to its
        // visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox box = row.findViewById(R.id.checkbox);
            // A hidden checkbox counts as unchecked, so view modes yield bare names, while a
            // visible checked box turns a row into its name followed by "+".
            rows.add(((TextView) row.findViewById(R.id.name)).getText()
                    + (box.getVisibility() == View.VISIBLE && box.isChecked() ? "+" : ""));
        }
        return rows;
    }

    /** Taps the row showing that name. */
    static void tap(ListView list, String name) {
        // Called only to idle and lay out the list; its result is dropped.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                // The click position is the adapter position, first visible position plus child
                // index, so the right item is hit even when the list is scrolled.
                list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        fail("no row " + name);
    }

    /** Opens the right control's popup menu and picks the item with that title. */
    static void menu(MemberList screen, String title) {
        // The click shows the popup, which ShadowPopupMenu records as its latest.
        screen.findViewById(R.id.navi_right).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                // performIdentifierAction runs the item's handler as if the user had chosen it.
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        fail("no menu item " + title);
    }

    /**
     * mode goes as its ordinal and selectList as its toString text, so a JSONArray and a literal
     * "[]" both arrive as JSON text; issue_id and insert_id are sent only when issueId is above 0,
     * as in the edit and view calls.
     */
    private MemberList open(MemberList.MemberListMode mode, Object selectList, int issueId, String insertId) {
        logIn("u1001", "김민준", "01011110001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberList.class)
                .putExtra("mode", mode.ordinal()).putExtra("select_list", selectList.toString());
        if (issueId > 0) {
            intent.putExtra("issue_id", issueId).putExtra("insert_id", insertId);
        }
        MemberList screen = Robolectric.buildActivity(MemberList.class, intent).setup().get();
        // setup() returns before the list is filled, so waiting for an adapter makes sure rows
        // exist before anyone reads them.
        waitFor(() -> ((ListView) screen.findViewById(R.id.member_list)).getAdapter() != null);
        return screen;
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.member_list);
    }

    @Test
    public void viewModesShowTheListAndAddModesReturnThePicks() throws Exception {
        // Issue 1's members as u1001 sees them, given to both view modes.
        JSONArray members = server.state().issueData("u1001", "1").getJSONArray("members");
        for (MemberList.MemberListMode mode : new MemberList.MemberListMode[]{
                MemberList.MemberListMode.MemberListModeView, MemberList.MemberListMode.ObserverListModeView}) {
            MemberList view = open(mode, members, 1, "u1001");
            assertEquals(List.of("이서연", "박지훈"), rows(list(view)));
            assertEquals(View.GONE, view.findViewById(R.id.editTextFilter).getVisibility());
            assertEquals(View.INVISIBLE, view.findViewById(R.id.navi_right).getVisibility());
        }

        // "[]" preselects nobody, so all six users show unchecked, and the right control only
        // toasts and leaves the screen open.
        MemberList add = open(MemberList.MemberListMode.MemberListModeAdd, "[]", 0, null);
        assertEquals(List.of("김민준", "이서연", "박지훈", "최수아", "정하준", "강지민"), rows(list(add)));
        add.findViewById(R.id.navi_right).performClick();
        assertEquals("참여자를 선택해 주세요", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // u1004 is preselected, so its row at index 3 shows checked; tapping it clears it and
        // tapping another row checks it, leaving only u1006 in the returned select_list.
        MemberList observers = open(MemberList.MemberListMode.ObserverListModeAdd, "[{\"userkey\":\"u1004\"}]", 0, null);
        assertEquals("최수아+", rows(list(observers)).get(3));
        tap(list(observers), "최수아");
        tap(list(observers), "강지민");
        assertEquals(List.of("김민준", "이서연", "박지훈", "최수아", "정하준", "강지민+"), rows(list(observers)));
        observers.findViewById(R.id.navi_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(observers).getResultCode());
        JSONArray picked = new JSONArray(shadowOf(observers).getResultIntent().getStringExtra("select_list"));
        assertEquals(1, picked.length());
        assertEquals("u1006", picked.getJSONObject(0).getString("userkey"));
    }

    @Test
    public void editModesLockRegisteredPeopleUnlessTheUserWroteTheIssueAndTheFilterKeepsChecks() throws Exception {
        // Issue 2 was written by u1002: its members stay locked for u1001, also while filtered.
        MemberList edit = open(MemberList.MemberListMode.MemberListModeEdit,
                server.state().issueData("u1001", "2").getJSONArray("members"), 2, "u1002");
        ListView list = list(edit);
        EditText filter = edit.findViewById(R.id.editTextFilter);
        // The checked rows come from issue 2's registered members passed in.
        assertEquals(List.of("김민준+", "이서연", "박지훈", "최수아", "정하준+", "강지민+"), rows(list));
        // The filter keeps only names containing the typed text, and their checks survive, so
        // checks are kept with the data rather than the rows.
        filter.setText("준");
        waitFor(() -> rows(list).equals(List.of("김민준+", "정하준+")));
        // insert_id u1002 differs from the logged-in user, so tapping a registered member toasts a
        // refusal and its check stays.
        tap(list, "정하준");
        assertEquals("등록된 참여자를 삭제할 수는 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("김민준+", "정하준+"), rows(list));
        filter.setText("지");
        waitFor(() -> rows(list).equals(List.of("박지훈", "강지민+")));
        // An unregistered row can be checked while filtered; clearing the filter shows that check
        // kept.
        tap(list, "박지훈");
        filter.setText("");
        waitFor(() -> rows(list).equals(List.of("김민준+", "이서연", "박지훈+", "최수아", "정하준+", "강지민+")));
        edit.findViewById(R.id.navi_right).performClick();
        waitFor(edit::isFinishing);
        // Pressing the right control saves to the server and finishes; issue 2's members become
        // the four checked keys.
        assertEquals(List.of("u1001", "u1003", "u1005", "u1006"), server.state().issue(2).members);

        // Issue 1 was written by u1001, who may take a registered observer off.
        ShadowToast.reset();
        // The toast shadow was reset just before, so the null check below sees only toasts from
        // this screen.
        MemberList observers = open(MemberList.MemberListMode.ObserverListModeEdit,
                server.state().issueData("u1001", "1").getJSONArray("observers"), 1, "u1001");
        // Here insert_id equals the logged-in user, so a registered observer can be unchecked
        // without a toast; after both taps the server keeps only u1006.
        tap(list(observers), "최수아");
        tap(list(observers), "강지민");
        assertNull(ShadowToast.getTextOfLatestToast());
        observers.findViewById(R.id.navi_right).performClick();
        waitFor(observers::isFinishing);
        assertEquals(List.of("u1006"), server.state().issue(1).observers);
    }

    @Test
    public void groupMenuDeletesTheGroupAfterConfirming() {
        logIn("u1001", "김민준", "01011110001");
        // Normal mode with group_id and name: the title shows the name and the rows are group
        // 100's members.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberList.class).putExtra("group_id", 100)
                .putExtra("mode", MemberList.MemberListMode.MemberListModeNormal.ordinal()).putExtra("name", "설비개선 TF");
        MemberList group = Robolectric.buildActivity(MemberList.class, intent).setup().get();
        waitFor(() -> list(group).getAdapter() != null);
        assertEquals(List.of("이서연", "박지훈"), rows(list(group)));
        assertEquals("설비개선 TF", ((TextView) group.findViewById(R.id.navi_title)).getText().toString());

        // Deleting asks for confirmation first; only the positive button removes group 100 on the
        // server and finishes with RESULT_OK.
        menu(group, "그룹 삭제");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("그룹을 삭제하시겠습니까?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(group::isFinishing);
        assertNull(server.state().group(100));
        assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
    }
}
