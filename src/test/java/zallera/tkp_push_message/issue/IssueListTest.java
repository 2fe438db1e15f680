/*
 * Tests the issue list for one category. After Main caches the issue codes, the division code is
 * put in preferences, and IssueList shows that category's issues. titles reads each row's title
 * through the adapter into "A|B|" form, and waitForTitles waits until the list matches. The test
 * covers creating through IssueCreate, the order and option spinners kept in preferences, opening
 * a row in IssueData with the three result codes that come back, and a push intent that opens
 * IssueData at once.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import zallera.tkp_push_message.Main;
import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IssueListTest extends ServerTest {

    /** The titles the list shows, top to bottom. */
    private static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows are
            // read from the adapter even if they are not laid out.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title_tv);
            s.append(title.getText()).append('|');
        }
        return s.toString();
    }

    private static void waitForTitles(ListView list, String expected) {
        waitFor(() -> titles(list).equals(expected));
    }

    @Test
    public void listsTheCategoryByStateAndOrderAndOpensIssues() {
        logIn("u1001", "김민준", "01011110001");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> TKPUtil.getIssueCodes() != null);
        // as Main's grid item 품질 does
        SharedPreferenceUtil.putString(main, "issue_code", "division_2");
        Intent opened = new Intent(main, IssueList.class);
        IssueList activity = Robolectric.buildActivity(IssueList.class, opened).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ListView list = activity.findViewById(R.id.issue_list);
        waitForTitles(list, "출하 검사 기준 변경|");
        assertEquals("품질", ((TextView) activity.findViewById(R.id.navi_title)).getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("중요", ((TextView) row.findViewById(R.id.importance)).getText().toString());
        assertEquals("2026-12-15", ((TextView) row.findViewById(R.id.complete_dt_tv)).getText().toString());
        // The row's unread count is 2, which is passed on as unread_cnt when the row is opened.
        assertEquals("2", ((TextView) row.findViewById(R.id.unread_cnt)).getText().toString());

        // create: IssueCreate for 1010; the new issue shows once it returns RESULT_OK
        activity.findViewById(R.id.navi_right).performClick();
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(IssueCreate.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(1010, create.requestCode);
        // The issue is created on the server before RESULT_OK is delivered, so the reload finds
        // it. In the default order it comes first.
        server.state().createIssue(Map.of("userkey", "u1001", "title", "새 이슈", "message", "m",
                "importance_code", "importance_0", "issue_code", "division_2", "complete_dt", "2026-12-31", "member", "u1002;"));
        shadow.receiveResult(create.intent, Activity.RESULT_OK, null);
        waitForTitles(list, "새 이슈|출하 검사 기준 변경|");

        // order by due date, kept in issue_order
        ((Spinner) activity.findViewById(R.id.order_spinner)).setSelection(2);
        // Order position 2 puts issue 2 first, because its due date comes before the new issue's.
        waitForTitles(list, "출하 검사 기준 변경|새 이슈|");
        assertEquals(2, SharedPreferenceUtil.getInt(activity, "issue_order", 0));

        // a row opens IssueData with its id and unread count
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowActivity.IntentForResult data = shadow.getNextStartedActivityForResult();
        assertEquals(IssueData.class.getName(), data.intent.getComponent().getClassName());
        assertEquals(1014, data.requestCode);
        // After the reorder, row 0 is issue 2; its id and unread count travel as extras with
        // request code 1014.
        assertEquals(2, data.intent.getIntExtra("issue_id", 0));
        assertEquals(2, data.intent.getIntExtra("unread_cnt", 0));

        // 2000 puts the returned issue over its row
        shadow.receiveResult(data.intent, 2000, new Intent().putExtra("data", "{\"issue_id\":2,\"title\":\"바뀐 제목\"}"));
        waitForTitles(list, "바뀐 제목|새 이슈|");
        // 2001 (deleted) and 2002 (badge) reload from the server
        server.state().updateIssue(Map.of("issue_id", "2", "title", "서버 제목"));
        shadow.receiveResult(data.intent, 2002, null);
        waitForTitles(list, "서버 제목|새 이슈|");
        // After the deletion, the 2001 reload drops issue 2 from the default box.
        server.state().deleteIssue("u1002", "2");
        shadow.receiveResult(data.intent, 2001, null);
        waitForTitles(list, "새 이슈|");

        // the deleted box, kept in issue_option
        ((Spinner) activity.findViewById(R.id.option_spinner)).setSelection(2);
        // Option position 2 lists deleted issues, so only issue 2 with its server-side title
        // appears.
        waitForTitles(list, "서버 제목|");
        assertEquals(2, SharedPreferenceUtil.getInt(activity, "issue_option", 0));

        // a push's issue opens IssueData at once, entering the talk
        Intent push = new Intent(main, IssueList.class).putExtra("issue_id", 3).putExtra("type", "request");
        // An intent with issue_id starts IssueData during setup, passing talk true and the type
        // extra through.
        IssueList pushed = Robolectric.buildActivity(IssueList.class, push).setup().get();
        Intent detail = shadowOf(pushed).getNextStartedActivity();
        assertEquals(IssueData.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getIntExtra("issue_id", 0));
        assertTrue(detail.getBooleanExtra("talk", false));
        assertEquals("request", detail.getStringExtra("type"));
    }
}
