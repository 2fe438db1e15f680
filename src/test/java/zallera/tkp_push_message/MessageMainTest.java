/*
 * Checks the message list's three tabs (today, past, production) against the seeded server data,
 * plus its two refresh paths and its drawer log-out. openMessages is shared with
 * MessageContentTest: it logs in, creates the activity, and gives the server time to answer before
 * the first frame. It then waits for the production tab's adapter. ids and marker read back what
 * the adapters hold and draw, so assertions compare message ids and marker colours rather than
 * view internals.
 */
package zallera.tkp_push_message;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageMainTest extends ServerTest {

    /**
     * MessageMain of u1001 opened as Main opens it, with its three tabs loaded; its first frame
     * comes after the server could have answered.
     */
    static MessageMain openMessages() throws InterruptedException {
        logIn("u1001", "김민준", "01011110001");
        ActivityController<MessageMain> controller = Robolectric.buildActivity(MessageMain.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageMain.class)).create();
        // The sleep between create and start lets the requests sent during creation be answered on
        // their worker threads. Idling the main looper then delivers those answers before the
        // screen resumes.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        MessageMain main = controller.start().resume().visible().get();
        ListView mps = main.findViewById(R.id.message_mps_listview);
        // Only the production tab's adapter is awaited; callers then read the other tabs directly.
        waitFor(() -> mps.getAdapter() != null);
        return main;
    }

    static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is cast to MessageData, so an adapter holding anything else fails here
            // with ClassCastException.
            ids.add(((MessageData) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** The read marker's colour of a row as the list draws it. */
    static int marker(ListView list, int position) {
        // A fresh row view is built with no convertView, so the colour reflects the adapter's
        // current data and not a recycled row.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.message_read).getBackground()).getColor();
    }

    @Test
    public void tabsFilledRefreshShowsNewReadStateAndDrawerLogsOut() throws InterruptedException {
        MessageMain main = openMessages();
        ListView today = main.findViewById(R.id.message_current_listview);
        ListView past = main.findViewById(R.id.message_past_listview);
        ListView production = main.findViewById(R.id.message_mps_listview);
        int yellow = main.getColor(R.color.yellow);
        int gray = main.getColor(R.color.gray);

        // Today holds 4 then 1, past holds 6 then 12, and production holds 10; yellow marks an
        // unread row and gray a read one.
        assertEquals(List.of(4, 1), ids(today));
        assertEquals(List.of(6, 12), ids(past));
        assertEquals(List.of(10), ids(production));
        assertEquals(yellow, marker(past, 0));
        assertEquals(gray, marker(past, 1));

        // Flipping the read flag on the server only proves that the refresh takes read state from
        // the server's answer.
        server.state().delivery(6).read = true;
        ListAdapter before = past.getAdapter();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_layout);
        // The swipe layout's private mListener is fetched by reflection and called directly,
        // running the same refresh a pull gesture starts.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // A refresh installs a new adapter, so a change of identity from before marks the reload
        // as done.
        waitFor(() -> past.getAdapter() != before);
        assertEquals(List.of(6, 12), ids(past));
        assertEquals(gray, marker(past, 0));

        // Going back and reopening rebuilds the tabs from the server, giving the same ids as
        // before.
        main.onBackPressed();
        main = openMessages();
        assertEquals(List.of(4, 1), ids(main.findViewById(R.id.message_current_listview)));
        assertEquals(List.of(6, 12), ids(main.findViewById(R.id.message_past_listview)));

        // today's and production's messages are gone: those tabs show their empty text
        ListView reopenedPast = main.findViewById(R.id.message_past_listview);
        ListAdapter refreshed = reopenedPast.getAdapter();
        // Removing deliveries 4, 1 and 10 empties the today and production tabs, while past keeps
        // 6 and 12.
        server.state().deliveries.keySet().removeAll(List.of(4, 1, 10));
        main.onRefresh();
        waitFor(() -> reopenedPast.getAdapter() != refreshed);
        for (int id : new int[]{R.id.message_current_listview, R.id.message_mps_listview}) {
            ListView emptied = main.findViewById(id);
            // An emptied tab is left with a null adapter, and its empty view is shown instead of
            // an adapter with no rows.
            assertNull(emptied.getAdapter());
            assertEquals(View.VISIBLE, emptied.getEmptyView().getVisibility());
        }

        // The badge is set to 3 so that log-out's reset to 0 is visible.
        TKPUtil.setBadge(main, 3);
        ListView drawer = main.findViewById(R.id.lv_activity_main_nav_list);
        // Drawer row 0 logs out: it clears the log-in flag, userkey, phone number and badge, then
        // finishes with result code 1999.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        assertFalse(TKPUtil.getIsLogin(main));
        assertEquals("", TKPUtil.getUserkey(main));
        assertEquals("", TKPUtil.getPhoneNumber(main));
        assertEquals(0, TKPUtil.getBadge(main));
        assertEquals(1999, shadowOf(main).getResultCode());
        assertTrue(main.isFinishing());
    }
}
