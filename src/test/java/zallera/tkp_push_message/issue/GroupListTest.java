/*
 * Tests the group list screen: listing own groups, opening one, starting creation with the next
 * order number, and saving an order changed by dragging rows. addGroup creates groups through the
 * server's HTTP API before or during a test, so the screen loads them from the server. drag drives
 * the screen's ItemTouchHelper callback as a touch drag would, layout runs the frames between
 * moves, and shown reads names in screen order. orders() reads the saved orderNo of groups 100 to
 * 102 from server state as one digit string.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupListTest extends ServerTest {

    /** Creates an own group of u1001 through the stand-in's HTTP API. */
    private static void addGroup(String name, int order) throws Exception {
        // The form names u1001 as creator and u1004 as the sole member, with %3B the encoded
        // semicolon after the key.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example:7000/ipms_admin/issue/group/create").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("insert_id=u1001&selectedUserkey=u1004%3B&order_no=" + order + "&name="
                    + URLEncoder.encode(name, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // Reading the reply completes the request, and it fails unless the body contains
            // result 200.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"result\":200"));
        }
    }

    private static GroupList open() {
        logIn("u1001", "김민준", "01011110001");
        GroupList activity = Robolectric.buildActivity(GroupList.class).setup().get();
        // A set adapter marks the first load as done.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.group_list)).getAdapter() != null);
        return activity;
    }

    /** Lets the next frames run, where RecyclerView applies the moves and lays the rows out. */
    private static void layout(RecyclerView rv) {
        // Advancing the clock 100 ms runs posted frame callbacks. The assertion then fails at once
        // if a layout or adapter update is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(!rv.isLayoutRequested() && !rv.hasPendingAdapterUpdates());
    }

    /** The group names in the order the rows stand on the screen. */
    private static List<String> shown(RecyclerView rv) {
        layout(rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // findViewHolderForLayoutPosition gives null for a row that is not laid out, so every
            // row must be on screen here.
            names.add(((TextView) rv.findViewHolderForLayoutPosition(i).itemView.findViewById(R.id.group_name)).getText().toString());
        }
        return names;
    }

    /**
     * Drags a row through the one drag helper the screen attached, as ItemTouchHelper does: select,
     * one move per row passed (with a layout between), release.
     */
    private static void drag(GroupList activity, int from, int to) {
        RecyclerView rv = activity.findViewById(R.id.group_list);
        layout(rv);
        List<ItemTouchHelper> helpers = new ArrayList<>();
        // ItemTouchHelper registers itself as an item decoration, so the decorations are scanned,
        // and exactly one helper must be found.
        for (int i = 0; i < rv.getItemDecorationCount(); i++) {
            if (rv.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helpers.add((ItemTouchHelper) rv.getItemDecorationAt(i));
            }
        }
        assertEquals(1, helpers.size());
        // The helper's callback is read from its private mCallback field.
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helpers.get(0), "mCallback");
        // The same holder is moved throughout, as a held finger keeps one row.
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(from);
        callback.onSelectedChanged(holder, ItemTouchHelper.ACTION_STATE_DRAG);
        int step = to > from ? 1 : -1;
        // Each step moves the held row onto its next neighbour: from 2 to 0 gives moves 2→1 then
        // 1→0. When from equals to, the loop does not run, and only select and release happen.
        for (int p = from; p != to; p += step) {
            callback.onMove(rv, holder, rv.findViewHolderForAdapterPosition(p + step));
            layout(rv);
        }
        // clearView ends the drag as a finger release would.
        callback.clearView(rv, holder);
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This is the prompt expected when the order was changed and is about to be saved.
        assertEquals("순서를 변경하셨습니다.\n변경 완료하시겠습니까?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String orders() {
        StringBuilder s = new StringBuilder();
        for (int id = 100; id <= 102; id++) {
            s.append(server.state().group(id).orderNo);
        }
        return s.toString();
    }

    @Test
    public void listsOpensCreatesAndSavesADraggedOrder() throws Exception {
        // Group 100 is seeded; adding one with order 2 gives the two rows listed below.
        addGroup("품질개선", 2);
        GroupList activity = open();
        RecyclerView rv = activity.findViewById(R.id.group_list);
        assertEquals(List.of("설비개선 TF", "품질개선"), shown(rv));

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult member = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MemberList.class.getName(), member.intent.getComponent().getClassName());
        assertEquals(MemberList.MemberListMode.MemberListModeNormal.ordinal(), member.intent.getIntExtra("mode", -1));
        assertEquals(101, member.intent.getIntExtra("group_id", -1));
        assertEquals("품질개선", member.intent.getStringExtra("name"));

        activity.findViewById(R.id.navi_right).performClick();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GroupCreate.class.getName(), create.intent.getComponent().getClassName());
        // Creation is asked for order 3, one past the two groups listed.
        assertEquals(3, create.intent.getIntExtra("order", -1));
        // The group is made over HTTP instead of through the editor, then an OK result is
        // delivered so the screen reloads to three rows.
        addGroup("안전", 3);
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> rv.getAdapter().getItemCount() == 3);

        drag(activity, 2, 0);
        assertEquals(List.of("안전", "설비개선 TF", "품질개선"), shown(rv));
        activity.findViewById(R.id.navi_left).performClick();
        confirm();
        // Groups 100, 101 and 102 save orders 2, 3 and 1: the dragged group 102 first, then 100,
        // then 101.
        waitFor(() -> orders().equals("231"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRowDraggedDownOrUpIsSavedWhereTheScreenShowsIt() throws Exception {
        addGroup("품질개선", 2);
        addGroup("안전", 3);
        GroupList activity = open();
        RecyclerView rv = activity.findViewById(R.id.group_list);

        // Moving 0→2 sends group 100 to the bottom, then 2→1 lifts it one place. That leaves 101,
        // 100, 102 on screen, so the saved orders read "213".
        drag(activity, 0, 2);
        assertEquals(List.of("품질개선", "안전", "설비개선 TF"), shown(rv));
        drag(activity, 2, 1);
        assertEquals(List.of("품질개선", "설비개선 TF", "안전"), shown(rv));
        // pressed and released where it stands
        drag(activity, 1, 1);

        // With the order changed, tapping a row asks for confirmation first; after saving, the
        // tapped row's group 100 is opened.
        rv.findViewHolderForLayoutPosition(1).itemView.performClick();
        confirm();
        waitFor(() -> orders().equals("213"));
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("group_id", -1));
    }

    @Test
    public void createOpensWhenTheGroupsDidNotLoad() {
        // With the server stopped, the load fails with one toast, yet create still opens, with
        // order 2 in its intent.
        server.stop();
        logIn("u1001", "김민준", "01011110001");
        GroupList activity = Robolectric.buildActivity(GroupList.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        activity.findViewById(R.id.navi_right).performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("order", -1));
    }
}
