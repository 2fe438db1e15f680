/*
 * Checks how IssueTalk's WebView client routes tapped links and how IssueTalkImageSwiper pages
 * through pictures. Links under the viewer path start the swiper for the picture's tid, and other
 * links load in the talk view with a from-app header. In the swiper, pages are fragments of a
 * ViewPager2, found through the adapter's "f" plus item id tag. Reaching the first or last page
 * loads more pictures around the current one. The right control opens WebViewer on the current
 * picture, and an image the server lacks ends the spinner with a network-error toast.
 */
package zallera.tkp_push_message.issue.imageSwiper;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.State;
import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;
import zallera.tkp_push_message.WebViewer;
import zallera.tkp_push_message.issue.IssueTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IssueTalkImageSwiperTest extends ServerTest {
    /**
     * Links starting with this prefix count as pictures; the tid follows it.
     */
    private static final String VIEWER = "http://tkp.server.example:7000/ipms_admin/issue/viewer/";

    /** Taps a link on issue 1's talk page; returns the talk screen. */
    private static IssueTalk tapLink(String url) {
        logIn("u1001", "김민준", "01011110001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueTalk.class);
        intent.putExtra("issue_id", 1);
        intent.putExtra("title", "issue 1");
        IssueTalk talk = Robolectric.buildActivity(IssueTalk.class, intent).setup().get();
        WebView web = talk.findViewById(R.id.talkview);
        // Calls the client's shouldOverrideUrlLoading directly, as a tap would; its return value
        // is ignored and effects are read from started activities or loaded URLs.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return talk;
    }

    private static IssueTalkImageSwiper openPicture(int tid) {
        // The swiper is built from the very intent IssueTalk started, so it gets exactly the
        // extras IssueTalk passed.
        Intent started = shadowOf(tapLink(VIEWER + tid)).getNextStartedActivity();
        assertEquals(IssueTalkImageSwiper.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IssueTalkImageSwiper.class, started).setup().get();
    }

    private static Fragment page(IssueTalkImageSwiper swiper, ViewPager2 pager) {
        // FragmentStateAdapter tags each page fragment "f" plus its item id; this yields null
        // until the current page's fragment is attached.
        return swiper.getSupportFragmentManager().findFragmentByTag("f" + pager.getAdapter().getItemId(pager.getCurrentItem()));
    }

    private static String currentTid(IssueTalkImageSwiper swiper, ViewPager2 pager) {
        Fragment page = page(swiper, pager);
        // Returns null instead of throwing while the page is not yet created, letting waitFor
        // retry.
        return page == null ? null : page.getArguments().getString("tid");
    }

    private static int count(ViewPager2 pager) {
        return pager.getAdapter().getItemCount();
    }

    @Test
    public void pagesPicturesAroundTidLoadsMoreAndOpensViewer() throws Exception {
        IssueTalkImageSwiper swiper = openPicture(6);
        ViewPager2 pager = swiper.findViewById(R.id.imageSwiperViewPager);
        // Opening tid 6 gives four pictures with tid 6 current.
        waitFor(() -> count(pager) == 4 && "6".equals(currentTid(swiper, pager)));

        // the picture is shown with Glide from the stand-in
        View shown = page(swiper, pager).getView();
        // The progress bar going invisible marks the end of loading; a set drawable shows the
        // image arrived.
        waitFor(() -> shown.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertTrue(((ImageView) shown.findViewById(R.id.photoView)).getDrawable() != null);

        // the first page loads older pictures before it, staying on the same picture
        pager.setCurrentItem(0, false);
        // Going to index 0 prepends two older pictures, so the count goes from 4 to 6 and the same
        // page moves to index 0 + 2 = 2, showing tid 4.
        waitFor(() -> count(pager) == 6);
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> "4".equals(currentTid(swiper, pager)));

        // the last page loads newer ones after it
        int newTid = server.state().sendTalk(Map.of("issue_id", "1", "userkey", "u1002", "message", "new picture",
                "image", State.ISSUE_BASE + "/upload/talk/conveyor_01.png")).getInt("tid");
        // Index 5 is the last of six, so reaching it appends the newly sent talk picture, making
        // seven.
        pager.setCurrentItem(5, false);
        waitFor(() -> count(pager) == 7 && "7".equals(currentTid(swiper, pager)));
        pager.setCurrentItem(6, false);
        waitFor(() -> String.valueOf(newTid).equals(currentTid(swiper, pager)));

        // the right control opens WebViewer on this picture's viewer page
        swiper.findViewById(R.id.navi_right).performClick();
        // The right control starts WebViewer with an "image" extra, the viewer path plus the
        // current tid.
        Intent viewerIntent = shadowOf(swiper).getNextStartedActivity();
        assertEquals(WebViewer.class.getName(), viewerIntent.getComponent().getClassName());
        String image = viewerIntent.getStringExtra("image");
        assertTrue(image, image.endsWith("/ipms_admin/issue/viewer/" + newTid));
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, viewerIntent).setup().get();
        WebView web = viewer.findViewById(R.id.webview);
        assertEquals(image, shadowOf(web).getLastLoadedUrl());
        // WebViewer loads that same URL with the from-app header set to "true".
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("from-app"));
        // Fetching the viewer page straight from the server confirms it refers to the picture
        // file.
        HttpURLConnection connection = (HttpURLConnection) new URL(image).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("conveyor_01.png"));
        }
        viewer.findViewById(R.id.navi_left).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void otherLinksStayInTalkAndMissingPictureEndsTheSpinner() throws Exception {
        // a link that is not a picture loads in the talk view with the from-app header
        IssueTalk talk = tapLink("http://tkp.server.example:7000/ipms_admin/issue/talk?issue_id=3");
        WebView web = talk.findViewById(R.id.talkview);
        // A non-picture link starts no activity and loads in place.
        assertNull(shadowOf(talk).getNextStartedActivity());
        assertEquals("http://tkp.server.example:7000/ipms_admin/issue/talk?issue_id=3", shadowOf(web).getLastLoadedUrl());
        assertEquals("true", shadowOf(web).getLastAdditionalHttpHeaders().get("from-app"));

        // a picture the server no longer has: the spinner stops and a network error shows
        int tid = server.state().sendTalk(Map.of("issue_id", "1", "userkey", "u1002", "message", "gone",
                "image", State.ISSUE_BASE + "/upload/talk/missing.png")).getInt("tid");
        // This talk points at an image the server does not have, so loading it fails.
        IssueTalkImageSwiper swiper = openPicture(tid);
        ViewPager2 pager = swiper.findViewById(R.id.imageSwiperViewPager);
        waitFor(() -> String.valueOf(tid).equals(currentTid(swiper, pager)));
        View shown = page(swiper, pager).getView();
        waitFor(() -> shown.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // After the failure no drawable is set, and the toast shows str_network_err.
        assertNull(((ImageView) shown.findViewById(R.id.photoView)).getDrawable());
        assertEquals(swiper.getText(R.string.str_network_err).toString(), ShadowToast.getTextOfLatestToast());

        // an issue without pictures: the viewer button opens nothing
        Intent none = new Intent(RuntimeEnvironment.getApplication(), IssueTalkImageSwiper.class).putExtra("issue_id", 2).putExtra("tid", 1);
        IssueTalkImageSwiper empty = Robolectric.buildActivity(IssueTalkImageSwiper.class, none).setup().get();
        // With no picture for issue 2, the right control starts nothing.
        empty.findViewById(R.id.navi_right).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
