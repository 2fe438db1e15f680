/*
 * Drives the message detail screen end to end against the local test server. One test opens a past
 * message from the list, checks its fields and images, and confirms it so the badge drops. It then
 * checks that the list row turns read once the detail's result comes back. The other test starts
 * the list from a push intent whose seq the server does not hold, and checks that the alert closes
 * the detail and the tabs still load. Both lean on ServerTest.waitFor to run the main looper until
 * the app's HTTP answers arrive.
 */
package zallera.tkp_push_message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.State;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageContentTest extends ServerTest {

    @Test
    public void rowOpensMessageConfirmMarksItReadAndTheRowTurnsRead() throws InterruptedException {
        MessageMain main = MessageMainTest.openMessages();
        // The badge starts at 4 so that confirming one unread message can be seen lowering it to
        // exactly 3.
        TKPUtil.setBadge(main, 4);
        ListView past = main.findViewById(R.id.message_past_listview);
        // The adapter's own row view for position 0 is passed as the clicked view, as a real tap
        // on the first past row would pass it.
        past.performItemClick(past.getAdapter().getView(0, null, past), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MessageContent.class.getName(), started.intent.getComponent().getClassName());

        // The detail activity is built from the very intent the list started, so it receives the
        // same extras the list put there.
        MessageContent content = Robolectric.buildActivity(MessageContent.class, started.intent).setup().get();
        LinearLayout layout = content.findViewById(R.id.contentLayout);
        // Children 1 and 2 are checked as images below, so the wait holds until the text child and
        // both image children have been added.
        waitFor(() -> layout.getChildCount() == 3);
        // Delivery 6 is the first past row for this user, matching the past ids 6 and 12 that
        // MessageMainTest expects.
        State.Delivery delivery = server.state().delivery(6);
        assertEquals(delivery.message.title(), text(content, R.id.messege_list_item_title_content));
        assertEquals("\ud488\uc9c8\ud45c\uc900\ud654\ud300", text(content, R.id.messege_list_item_sender_content));
        assertEquals(delivery.message.sentAt().format(State.MINUTE), text(content, R.id.messege_list_item_date_content));
        assertEquals(delivery.message.content(), text(content, R.id.message_content_textview));
        ImageView tag = content.findViewById(R.id.messege_list_item_tag);
        assertEquals(View.VISIBLE, tag.getVisibility());
        assertEquals(R.drawable.quality, shadowOf(tag.getDrawable()).getCreatedFromResId());
        for (int i = 1; i < 3; i++) {
            assertNotNull(((ImageView) layout.getChildAt(i)).getDrawable());
        }

        View confirm = content.findViewById(R.id.message_confirm_button);
        confirm.performClick();
        // Confirm sends the read to the server, and the badge only falls after the answer is
        // handled, so the server-side flag is checked after that.
        waitFor(() -> TKPUtil.getBadge(content) == 3);
        assertTrue(delivery.read);
        // A second confirm must only show the toast and leave the badge at 3, so one message is
        // never counted twice.
        confirm.performClick();
        assertEquals("이미 확인한 메시지 입니다", ShadowToast.getTextOfLatestToast());
        assertEquals(3, TKPUtil.getBadge(content));

        // Before the result is delivered the list still shows row 0 unread, so the list changes
        // because of the result and not on its own.
        assertFalse(((MessageData) past.getAdapter().getItem(0)).getis_read());
        content.onBackPressed();
        // Results do not travel between separately built activities here, so the detail's result
        // code and intent are handed to the list by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        assertTrue(((MessageData) past.getAdapter().getItem(0)).getis_read());
        assertEquals(main.getColor(R.color.gray), MessageMainTest.marker(past, 0));
    }

    @Test
    public void unknownMessageFromAPushShowsItsAlertClosesAndTheListLoads() {
        logIn("u1002", "이서연", "01011110002");
        // Seq 999 names no delivery the server holds, so the detail gets nothing to show.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MessageMain.class).putExtra("seq", 999);
        MessageMain main = Robolectric.buildActivity(MessageMain.class, push).setup().get();
        // Started with a seq extra, the list itself starts the detail for a result.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MessageContent content = Robolectric.buildActivity(MessageContent.class, started.intent).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("표시할 내용이 없습니다.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button closes the detail; isFinishing is the signal, because the activity
        // is never destroyed in this test.
        waitFor(content::isFinishing);

        shadowOf(main).receiveResult(started.intent, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        ListView today = main.findViewById(R.id.message_current_listview);
        ListView past = main.findViewById(R.id.message_past_listview);
        // The past adapter stays null until the server answers; counts of 1 and 3 are this user's
        // seeded messages.
        waitFor(() -> past.getAdapter() != null);
        assertEquals(1, today.getAdapter().getCount());
        assertEquals(3, past.getAdapter().getCount());
    }
}
