/*
 * Checks that ForcedTerminationService, when its task is removed, forgets the open issue talk by
 * writing -1 under "issueId" and stops itself.
 */
package zallera.tkp_push_message.service;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zallera.tkp_push_message.util.SharedPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForcedTerminationServiceTest {

    @Test
    public void removingTheTaskForgetsTheOpenIssueTalk() {
        ForcedTerminationService service = Robolectric.buildService(ForcedTerminationService.class).create().get();
        // After onTaskRemoved the value reads -1, not the default 0, so the key must be written
        // rather than removed.
        SharedPreferenceUtil.putInt(service, "issueId", 3);

        service.onTaskRemoved(new Intent());

        assertEquals(-1, SharedPreferenceUtil.getInt(service, "issueId", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
