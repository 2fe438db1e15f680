/*
 * Starts the app's push service with data-message intents and checks three things: the
 * notification it posts, the badge it stores, and the receipts it sends to the server. push clears
 * all notifications first, so each check sees only that push's post, and runs the main looper
 * once. The tests cover picture and text styles, the message and talk channels, and the cases that
 * suppress a notification. They also cover how sno, tid, issue_id and badge parse when missing,
 * blank or non-numeric.
 */
package zallera.tkp_push_message.http;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import zallera.tkp_push_message.Intro;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.util.SharedPreferenceUtil;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TkpFirebaseMessagingServiceTest extends ServerTest {
    /**
     * These are the channel ids expected for message notifications and for talk notifications
     * respectively.
     */
    private static final String MESSAGE = "zallera.tkp_push_message.notification.message";
    private static final String TALK = "zallera.tkp_push_message.notification.talk";
    /**
     * This is a picture URL the server can serve, so the big-picture style can be built.
     */
    private static final String PICTURE = "http://push-server.example:8090/ipms/images/safety_notice.png";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Delivers a data message (key, value, key, value, ...) the way the push service starts us. */
    private void push(String... data) {
        // Message notifications reuse id -1, so anything left from an earlier push would hide a
        // missing post.
        app.getSystemService(NotificationManager.class).cancelAll();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras are read in key/value pairs; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // Starting the service with the messaging event action delivers the extras as one incoming
        // message.
        Robolectric.buildService(TkpFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // A condition that is always true makes waitFor idle the main looper exactly once and
        // return.
        waitFor(() -> true);
    }

    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushWithPicturePostsBigPictureOpeningIntroAndReportsReceipt() {
        logIn("u1001", "김민준", "01011110001");

        push("sno", "1", "type", "msg", "title", "오늘 안전점검 안내", "msg", "10시부터 점검", "badge", "3",
                "image_url", PICTURE);
        // Posting and the receipt both finish asynchronously, so the wait covers one notification
        // and delivery 1 marked received.
        waitFor(() -> notifications.size() == 1 && server.state().delivery(1).received);

        // A push with an sno is posted under id -1.
        Notification n = notifications.getNotification(-1);
        assertEquals(MESSAGE, n.getChannelId());
        // The picture was fetched, so big-picture style is used and the picture extra is set.
        assertEquals("android.app.Notification$BigPictureStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("오늘 안전점검 안내", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, TKPUtil.getBadge(app));
        // Tapping opens Intro with seq taken from sno, issue_id -1 because none was sent, and the
        // push type.
        Intent intent = opened(n);
        assertEquals(Intro.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("seq", 0));
        assertEquals(-1, intent.getIntExtra("issue_id", 0));
        assertEquals("msg", intent.getStringExtra("type"));
    }

    @Test
    public void noNotificationWhenLoggedOutOrWhenThatIssueTalkIsOpen() {
        // With no log-in, nothing is posted and the badge stays 0.
        push("sno", "4", "title", "t", "msg", "m", "badge", "5");
        assertEquals(0, notifications.size());
        assertEquals(0, TKPUtil.getBadge(app));

        logIn("u1001", "김민준", "01011110001");
        // A stored issueId of 1 marks that issue's talk as open, so a talk push for issue 1 is
        // dropped and the badge is left alone.
        SharedPreferenceUtil.putInt(app, "issueId", 1);
        push("tid", "9", "issue_id", "1", "type", "talk", "title", "t", "msg", "m", "badge", "5");
        assertEquals(0, notifications.size());
        assertEquals(0, TKPUtil.getBadge(app));

        // another issue's talk is posted, on the talk channel, with the tid as id
        push("tid", "9", "issue_id", "2", "type", "talk", "title", "t", "msg", "m", "badge", "5");
        // With no sno, the tid of 9 becomes the notification id.
        Notification n = notifications.getNotification(9);
        assertEquals(TALK, n.getChannelId());
        // No image_url was sent, so big-text style is used.
        assertEquals("android.app.Notification$BigTextStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(5, TKPUtil.getBadge(app));
        assertEquals(2, opened(n).getIntExtra("issue_id", 0));
        // Without an sno, seq defaults to -1 in the opening intent.
        assertEquals(-1, opened(n).getIntExtra("seq", 0));
        assertEquals("talk", opened(n).getStringExtra("type"));
    }

    @Test
    public void idsParseToMinusOneOrZeroAndTidCountsOnlyWithoutSno() {
        logIn("u1001", "김민준", "01011110001");
        // The badge starts at 7 so a blank badge visibly resets it to 0.
        TKPUtil.setBadge(app, 7);

        // sno present: tid ignored, message channel, id -1; a blank badge gives 0
        push("sno", "5", "tid", "7", "issue_id", "3", "badge", " ", "title", "t", "msg", "m");
        Notification n = notifications.getNotification(-1);
        assertEquals(MESSAGE, n.getChannelId());
        // With an sno present, tid 7 is ignored and nothing is posted under id 7.
        assertNull(notifications.getNotification(7));
        assertEquals(5, opened(n).getIntExtra("seq", 0));
        assertEquals(3, opened(n).getIntExtra("issue_id", 0));
        assertEquals(0, TKPUtil.getBadge(app));

        // sno "0" still counts as an sno: tid ignored
        push("sno", "0", "tid", "7", "badge", "2", "title", "t", "msg", "m");
        assertEquals(MESSAGE, notifications.getNotification(-1).getChannelId());
        assertEquals(2, TKPUtil.getBadge(app));

        // non-numeric sno (not trimmed) and issue_id give -1, so the tid is read; non-numeric badge gives 0
        push("sno", " 4", "tid", "7", "issue_id", "x", "badge", "many", "title", "t", "msg", "m");
        // " 4" fails to parse where "4" would not, so seq is -1 and tid 7 is used, giving a talk
        // notification with id 7.
        n = notifications.getNotification(7);
        assertEquals(TALK, n.getChannelId());
        assertEquals(-1, opened(n).getIntExtra("seq", 0));
        assertEquals(-1, opened(n).getIntExtra("issue_id", 0));
        assertEquals(0, TKPUtil.getBadge(app));

        // no sno and a non-numeric tid: message channel, id -1; a missing badge gives 0
        TKPUtil.setBadge(app, 7);
        // tid "seven" parses to -1, so the push falls back to the message channel and id -1.
        push("tid", "seven", "title", "t", "msg", "m");
        assertEquals(MESSAGE, notifications.getNotification(-1).getChannelId());
        assertEquals(0, TKPUtil.getBadge(app));

        // " 4" sent no receipt; a later real sno does (receipts go out in order)
        push("sno", "10", "title", "t", "msg", "m");
        // Waiting for the receipt of 10 gives the check on 4 its meaning: had a receipt for 4 been
        // sent earlier, it would already have landed.
        waitFor(() -> server.state().delivery(10).received);
        assertFalse(server.state().delivery(4).received);
    }

    @Test
    public void pictureTheServerLacksFallsBackToBigText() {
        logIn("u1001", "김민준", "01011110001");

        // The server has no none.png, so the fetch fails and the notification is still posted,
        // falling back to big text.
        push("sno", "4", "title", "t", "msg", "m", "image_url", "http://push-server.example:8090/ipms/images/none.png");
        waitFor(() -> notifications.size() == 1);

        assertEquals("android.app.Notification$BigTextStyle",
                notifications.getNotification(-1).extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
