/*
 * Tests the issue talk screen, which shows the conversation in a WebView and sends lines,
 * boilerplate text and pictures to the test server. The Gallery provider stands in for the
 * picker's content source. pickPicture presses the picture button, answers the GET_CONTENT request
 * with a URI and returns the upload names it added to the server state. The first test follows the
 * page load with its cookie and header, sending, a boilerplate chip, the per-issue draft kept
 * across destroy, and three picture cases. The second covers a blank message, an empty boilerplate
 * list, another issue's draft and a missing storage permission.
 */
package zallera.tkp_push_message.issue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.State;
import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.util.TKPUtil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IssueTalkTest extends ServerTest {
    /**
     * Fixed PNG bytes; they are written to pngFile so the uploaded bytes can be compared exactly.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    /**
     * Static so that Gallery instances, which Robolectric creates, can read it. It is written
     * before the provider is registered.
     */
    private static File pngFile;

    /**
     * Test scaffolding: the gallery's provider for the picked picture (a real PNG, _data = its
     * path); under document/ it has no _data column, and missing/ cannot be opened.
     */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Paths under /document/ get only a _display_name column, so no file path is available
            // and the picture has to be read through openFile. Any other path gets the DATA column
            // with the absolute path.
            boolean document = uri.getPath().startsWith("/document/");
            MatrixCursor cursor = new MatrixCursor(new String[]{document ? "_display_name" : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{document ? "picked" : pngFile.getAbsolutePath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Paths under /missing/ throw on open, so the picture cannot be read.
            if (uri.getPath().startsWith("/missing/")) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(pngFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Intent talkIntent(int issueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueTalk.class);
        intent.putExtra("issue_id", issueId);
        intent.putExtra("title", "issue " + issueId);
        return intent;
    }

    private static String lastUrl(Activity talk) {
        return shadowOf((WebView) talk.findViewById(R.id.talkview)).getLastLoadedUrl();
    }

    /** Picks that picture in the gallery for the talk screen; returns the names it uploaded. */
    private static Set<String> pickPicture(Activity talk, State state, String picked) {
        // A snapshot of the keys before the pick means the difference holds only this pick's
        // uploads.
        Set<String> before = new HashSet<>(state.uploads.keySet());
        talk.findViewById(R.id.get_picture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(talk).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        String url = lastUrl(talk);
        // The wait below ends on whichever comes first: a new loaded URL from a successful send,
        // or a new toast from a failure.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(talk).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        waitFor(() -> !lastUrl(talk).equals(url) || ShadowToast.shownToastCount() > toasts);
        Set<String> stored = new HashSet<>(state.uploads.keySet());
        stored.removeAll(before);
        return stored;
    }

    @Test
    public void talkPageSendDraftBoilerplateAndPicture() throws Exception {
        logIn("u1001", "김민준", "01011110001");
        State state = server.state();
        state.sendTalk(Map.of("issue_id", "1", "userkey", "u1002", "message", "new line"));
        // A line sent by u1002 leaves exactly one unread line for u1001 on issue 1.
        assertEquals(1, state.unreadTalk(state.issues.get(1), "u1001"));

        ActivityController<IssueTalk> controller = Robolectric.buildActivity(IssueTalk.class, talkIntent(1)).setup();
        IssueTalk talk = controller.get();
        WebView web = talk.findViewById(R.id.talkview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://tkp.server.example:7000/ipms_admin/issue/talk?"));
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("from-app"));
        // The screen sets a login cookie carrying the userkey for the server's host before loading
        // the page.
        assertTrue(CookieManager.getInstance().getCookie("tkp.server.example").contains("cLoginInfo=u1001"));

        // the page the WebView asks for answers on the stand-in and marks u1001's talk read
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same header the WebView sends goes with this request. Fetching the page marks
        // u1001's talk read, so the unread count drops to 0.
        connection.setRequestProperty("from-app", "true");
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("function send(tid)"));
            assertTrue(page.contains("new line"));
        }
        assertEquals(0, state.unreadTalk(state.issues.get(1), "u1001"));

        // send: the line is stored and the page is told its tid
        EditText msg = talk.findViewById(R.id.msg_et);
        msg.setText("bearing replaced");
        talk.findViewById(R.id.send_btn).performClick();
        waitFor(() -> lastUrl(talk).startsWith("javascript:send("));
        // Takes the last line in the talk map's iteration order as the one just sent.
        State.TalkLine sent = state.talk.values().stream().reduce((a, b) -> b).get();
        assertEquals("u1001", sent.userkey());
        assertEquals("bearing replaced", sent.message());
        assertEquals("javascript:send(" + sent.tid() + ")", lastUrl(talk));
        // The field is emptied after sending, and the page is told the new line's tid through
        // javascript:send.
        assertEquals("", msg.getText().toString());

        // boilerplate chip inserts its text
        RecyclerView chips = talk.findViewById(R.id.boilerplate_list);
        waitFor(() -> chips.getAdapter() != null);
        // Measure and layout make the RecyclerView create its child views; before that,
        // getChildAt(0) has nothing to return.
        chips.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chips.layout(0, 0, 1000, 200);
        State.Boilerplate first = state.boilerplates.get(0);
        View chip = chips.getChildAt(0);
        assertEquals(first.abbre(), ((TextView) chip.findViewById(R.id.boilerplate)).getText().toString());
        msg.setText("ok: ");
        // With the cursor at the end, the chip's text is inserted there, which gives "ok: "
        // followed by the full boilerplate text.
        msg.setSelection(msg.length());
        chip.performClick();
        assertEquals("ok: " + first.text(), msg.getText().toString());

        // the draft survives leaving the screen, for this issue only
        controller.pause().stop().destroy();
        assertEquals("ok: " + first.text(), TKPUtil.getIssueTalkText(RuntimeEnvironment.getApplication(), 1));
        IssueTalk again = Robolectric.buildActivity(IssueTalk.class, talkIntent(1)).setup().get();
        assertEquals("ok: " + first.text(), ((EditText) again.findViewById(R.id.msg_et)).getText().toString());

        // a picture picked in the gallery is uploaded and sent as a picture line; the typed draft stays
        pngFile = File.createTempFile("pick", ".png");
        Files.write(pngFile.toPath(), PNG);
        Robolectric.setupContentProvider(Gallery.class, "zallera.test.gallery");
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted, the picture button opens the picker; the second test
        // checks the case without them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Set<String> stored = pickPicture(again, state, "content://zallera.test.gallery/images/1");
        assertEquals(1, stored.size());
        String name = stored.iterator().next();
        assertTrue(name, name.endsWith(".png"));
        assertArrayEquals(PNG, state.uploads.get(name));
        State.TalkLine picture = state.talk.values().stream().reduce((a, b) -> b).get();
        // The picture line's image is the server's upload path followed by the stored name, and it
        // comes from u1001.
        assertEquals("http://tkp.server.example:7000/ipms_admin/upload/talk/" + name, picture.image());
        assertEquals("u1001", picture.userkey());
        assertEquals("javascript:send(" + picture.tid() + ")", lastUrl(again));
        assertEquals("ok: " + first.text(), ((EditText) again.findViewById(R.id.msg_et)).getText().toString());

        // a gallery that gives no file path still gives the picture
        stored = pickPicture(again, state, "content://zallera.test.gallery/document/image:2");
        assertEquals(1, stored.size());
        assertArrayEquals(PNG, state.uploads.get(stored.iterator().next()));

        // a picture that cannot be read is reported, and no line is sent
        int lines = state.talk.size();
        // The unreadable URI adds no upload and no talk line, and a toast starting with [error]
        // reports the failure.
        assertEquals(Set.of(), pickPicture(again, state, "content://zallera.test.gallery/missing/3"));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("[error]"));
        assertEquals(lines, state.talk.size());

        // an ordinary link is loaded by the screen, with the header, and not again by the WebView
        String link = "http://tkp.server.example:7000/ipms_admin/issue/talk?issue_id=2";
        WebView view = again.findViewById(R.id.talkview);
        // true means the screen loads the link itself through loadUrl with the from-app header, so
        // the WebView does not load it a second time.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
        assertEquals(link, lastUrl(again));
        assertEquals("true", shadowOf(view).getLastAdditionalHttpHeaders().get("from-app"));
    }

    @Test
    public void blankMessageNoBoilerplateAndNoStoragePermission() throws Exception {
        logIn("u1001", "김민준", "01011110001");
        State state = server.state();
        // Emptying the boilerplate list on the server makes the screen hide the chip row.
        state.boilerplates.clear();
        // The draft is stored for issue 1 while the screen opens issue 2, so the field must stay
        // empty.
        TKPUtil.setIssueTalkText(RuntimeEnvironment.getApplication(), 1, "draft of 1");
        IssueTalk talk = Robolectric.buildActivity(IssueTalk.class, talkIntent(2)).setup().get();
        EditText msg = talk.findViewById(R.id.msg_et);
        // another issue's draft does not show here
        assertEquals("", msg.getText().toString());

        // no boilerplate on the server: the chip row is hidden
        RecyclerView chips = talk.findViewById(R.id.boilerplate_list);
        waitFor(() -> chips.getVisibility() == View.GONE);

        // a blank message sends nothing
        int lines = state.talk.size();
        String url = lastUrl(talk);
        msg.setText("   ");
        talk.findViewById(R.id.send_btn).performClick();
        // A blank message has no result to wait for, so the test sleeps, runs the main looper, and
        // then checks that no line was stored and no URL was loaded.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lines, state.talk.size());
        assertEquals(url, lastUrl(talk));

        // without storage permission the picture button asks for it instead of opening the picker
        talk.findViewById(R.id.get_picture).performClick();
        // No permission was granted in this test, so the button requests READ_EXTERNAL_STORAGE
        // with request code 1015 instead of opening the picker.
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadowOf(talk).getNextStartedActivity().getAction());
        assertEquals(1015, shadowOf(talk).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(talk).getLastRequestedPermission().requestedPermissions[0]);
    }
}
