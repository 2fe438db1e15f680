/*
 * Tests Main against the server state. The cases cover caching the issue codes, the message and
 * issue badges, the grid of three divisions with their badges, the update dialog as the server's
 * app version changes, and which screen each button opens. A result code of 1999 from MessageMain
 * sends the user back to Intro. Further tests cover a person without issue rights, who gets toasts
 * and no screen, and badges that hide at zero and cap at 999.
 */
package zallera.tkp_push_message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

import standin.State;
import zallera.tkp_push_message.issue.IssueList;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends ServerTest {

    /**
     * Every test here expects three divisions, so three grid children mean the division reply has
     * been drawn.
     */
    private static Main startMain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.main_list_recycler_view);
        waitFor(() -> grid.getChildCount() == 3);
        return main;
    }

    private static View row(Main main, int position) {
        RecyclerView grid = main.findViewById(R.id.main_list_recycler_view);
        // A row that has not been laid out would have no view holder, which is why the grid is
        // waited for first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String badge(View parent) {
        TextView badge = parent.findViewById(R.id.issue_badge_tv);
        // A hidden badge reads as "hidden", so shown and hidden badges compare as plain strings.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "hidden";
    }

    /**
     * Every dialog shown so far is counted, across all Main instances in the test, so the counts
     * below are cumulative. Each match must also carry the update message.
     */
    private static int updateDialogs(Main main) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && main.getString(R.string.update_app_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                assertEquals(main.getString(R.string.update_app_msg), shadowOf((AlertDialog) dialog).getMessage().toString());
                count++;
            }
        }
        return count;
    }

    @Test
    public void mainCachesCodesShowsBadgesAndGridChecksVersionAndOpensScreens() throws Exception {
        logIn("u1001", "김민준", "01011110001");
        State state = server.state();
        // The server reports 3.0.12 against the app's 3.0.11, so the first Main offers one update.
        state.appVersion = "3.0.12";
        Main first = startMain();
        waitFor(() -> updateDialogs(first) == 1);

        // The cached codes have two groups, importance and division, each with three entries. Each
        // entry is an array read by index.
        JSONObject codes = TKPUtil.getIssueCodes();
        assertEquals(3, codes.getJSONObject("importance").length());
        assertEquals("N", codes.getJSONObject("importance").getJSONArray("importance_2").getString(4));
        assertEquals(3, codes.getJSONObject("division").length());
        assertEquals(2, codes.length());

        assertEquals("2", ((TextView) first.findViewById(R.id.issue_badge_tv)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.message_badge_tv).getVisibility());
        assertEquals("4", ((TextView) first.findViewById(R.id.message_badge_tv)).getText().toString());
        JSONArray divisions = state.codeBadge("u1001");
        String[] badges = {"hidden", "2", "hidden"};
        for (int i = 0; i < 3; i++) {
            assertEquals(divisions.getJSONObject(i).getString("code_name"),
                    ((TextView) row(first, i).findViewById(R.id.btn_issue)).getText().toString());
            assertEquals(badges[i], badge(row(first, i)));
        }

        // the same version: no second dialog; the cached codes are not fetched again
        state.appVersion = "3.0.11";
        Main main = startMain();
        assertEquals(1, updateDialogs(main));
        // assertSame requires the same object, so a second Main must not replace the cache.
        assertSame(codes, TKPUtil.getIssueCodes());

        // a version that is not a number offers nothing; a newer minor with fewer digits offers the update
        state.appVersion = "";
        assertEquals(1, updateDialogs(startMain()));
        state.appVersion = "3.1";
        assertEquals(2, updateDialogs(startMain()));

        // Tapping a division row saves that row's code. The top issue button saves "", meaning
        // every category, and both open IssueList for a result.
        row(main, 1).findViewById(R.id.btn_issue).performClick();
        assertEquals("division_2", SharedPreferenceUtil.getString(main, "issue_code", null));
        assertEquals(IssueList.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        main.findViewById(R.id.btn_issue).performClick();
        assertEquals("", SharedPreferenceUtil.getString(main, "issue_code", null));
        assertEquals(IssueList.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        main.findViewById(R.id.btn_message).performClick();
        ShadowActivity.IntentForResult messages = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MessageMain.class.getName(), messages.intent.getComponent().getClassName());

        // Result code 1999 from MessageMain makes Main start Intro with CLEAR_TOP and finish
        // itself.
        shadowOf(main).receiveResult(messages.intent, 1999, null);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void personWithoutIssueAuthIsToldSoAndNoIssueScreenOpens() {
        logIn("u1005", "정하준", "01011110005");
        Main main = startMain();

        main.findViewById(R.id.btn_issue).performClick();
        row(main, 0).findViewById(R.id.btn_issue).performClick();

        // Both the top issue button and a division row refuse u1005 with the same toast, one per
        // tap, and start nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("접근 권한이 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void badgesHideAtZeroAndShow999FromAThousand() {
        logIn("u1001", "김민준", "01011110001");
        State state = server.state();
        // With every delivery read the message badge hides. The 1000 talk lines, tids 1001 through
        // 2000, push the issue count past 999.
        for (State.Delivery delivery : state.deliveries.values()) {
            delivery.read = true;
        }
        for (int tid = 1001; tid <= 2000; tid++) {
            state.talk.put(tid, new State.TalkLine(tid, 2, "u1002", "line " + tid, "", "", LocalDateTime.now()));
        }
        Main main = startMain();
        waitFor(() -> main.findViewById(R.id.message_badge_tv).getVisibility() == View.GONE);

        // The total issue badge and row 1 both show "999", while row 0, which has no unread lines,
        // stays hidden.
        assertEquals("999", badge(main.getWindow().getDecorView()));
        assertEquals("hidden", badge(row(main, 0)));
        assertEquals("999", badge(row(main, 1)));
    }
}
