/*
 * Fixes the rules of several utilities: JSONUtil's typed lookups and defaults, HttpRequestUtil's
 * error report for a bad URL, TKPUtil's issue-code lookup, and its per-issue draft text with a cap
 * on how many drafts are kept. TKPUtil's issue codes are static, so @After clears them after each
 * test.
 */
package zallera.tkp_push_message.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @After
    public void clearCodes() {
        // Clearing to null keeps one test's codes from reaching the next.
        TKPUtil.setIssueCodes(null);
    }

    @Test
    public void jsonUtilGivesDefaultsForScalarsAndNullForObjectsAndArrays() throws Exception {
        JSONObject obj = new JSONObject("{\"n\":\"5\",\"d\":3.9,\"s\":7,\"o\":{},\"a\":[1]}");
        // The number 7 with a String default comes back as the text "7".
        assertEquals("7", JSONUtil.get(obj, "s", "def"));
        assertEquals("def", JSONUtil.get(obj, "missing", "def"));
        assertEquals("def", JSONUtil.get((JSONObject) null, "s", "def"));
        // The text "5" parses to 5, 3.9 truncates to 3 with an int default, and an object under an
        // int default gives back the default, -1.
        assertEquals(5, JSONUtil.get(obj, "n", -1));
        assertEquals(3, JSONUtil.get(obj, "d", -1));
        assertEquals(-1, JSONUtil.get(obj, "o", -1));
        assertEquals(Boolean.TRUE, JSONUtil.get(obj, "missing", Boolean.TRUE));

        // With a JSONObject or JSONArray default, the default is never returned: a missing key or
        // the wrong type gives null, and only a matching value comes back.
        assertNull(JSONUtil.get(obj, "missing", new JSONObject()));
        assertNull(JSONUtil.get(obj, "a", new JSONObject()));
        assertNull(JSONUtil.get(obj, "missing", new JSONArray()));
        assertNull(JSONUtil.get(obj, "o", new JSONArray()));
        assertEquals(1, JSONUtil.get(obj, "a", new JSONArray()).length());
        assertNull(JSONUtil.get(obj, "o"));
        assertNull(JSONUtil.get(new JSONArray("[1]"), 0));
        // An index past the end returns the given default "x".
        assertEquals("x", JSONUtil.get(new JSONArray("[]"), 0, "x"));
        // Text that parses as the other JSON kind gives null.
        assertNull(JSONUtil.makeJSONObject("[1]"));
        assertNull(JSONUtil.makeJSONArray("{}"));
        // Null and non-object entries are skipped, and matching is by content, since the searched
        // object is a separate instance.
        assertTrue(JSONUtil.containObject(new JSONArray("[1,null,{\"a\":1}]"), new JSONObject("{\"a\":1}")));
        assertFalse(JSONUtil.containObject(new JSONArray("[\"x\"]"), new JSONObject("{\"a\":1}")));
    }

    @Test
    public void requestWithABadUrlReportsItAndEnds() {
        List<Integer> errors = new ArrayList<>();
        // "no url" is not a valid URL, so the request cannot start.
        HttpRequestUtil request = new HttpRequestUtil().setUrl("no url").setMethod(HttpRequestUtil.HttpMethod.GET)
                .setContext(RuntimeEnvironment.getApplication());
        request.setHandler(request.new ResponseHandler() {
            @Override
            public void onError(int errorCode, String reason) {
                errors.add(errorCode);
            }
        });
        // doInBackground runs on the test thread, so the handler has run by the assert and got
        // exactly one error, code 9003.
        request.doInBackground();
        assertEquals(List.of(9003), errors);
    }

    @Test
    public void issueCodeInfoFindsAGroupOrOneCodeOfItsGroup() throws Exception {
        JSONArray high = new JSONArray("[\"importance_1\",\"high\",1,\"#D32F2F\",\"Y\"]");
        JSONObject group = new JSONObject().put("importance_1", high);
        // Codes are a map of group name to a map of code to a value array.
        TKPUtil.setIssueCodes(new JSONObject().put("importance", group));

        // A group name returns its map and a code its array; an unknown code in a known group, or
        // a code of an absent group, gives null.
        assertSame(group, TKPUtil.getIssueCodeInfo("importance"));
        assertSame(high, TKPUtil.getIssueCodeInfo("importance_1"));
        assertNull(TKPUtil.getIssueCodeInfo("importance_9"));
        assertNull(TKPUtil.getIssueCodeInfo("division_1"));
    }

    @Test
    public void draftTextIsKeptPerIssueDroppedWhenEmptiedAndOnlyTheNewestAreKept() {
        Context context = RuntimeEnvironment.getApplication();
        TKPUtil.setIssueTalkText(context, 1, "one");
        TKPUtil.setIssueTalkText(context, 2, "two");
        // Setting again replaces issue 1's draft.
        TKPUtil.setIssueTalkText(context, 1, "one again");
        assertEquals("one again", TKPUtil.getIssueTalkText(context, 1));
        assertEquals("two", TKPUtil.getIssueTalkText(context, 2));

        // Empty text drops the draft, which then reads back as "".
        TKPUtil.setIssueTalkText(context, 2, "");
        assertEquals("", TKPUtil.getIssueTalkText(context, 2));

        // Eleven more drafts push past the cap: the oldest, issue 1, is evicted, while issue 4 and
        // the newest, issue 13, remain.
        for (int issue = 3; issue <= 13; issue++) {
            TKPUtil.setIssueTalkText(context, issue, "draft " + issue);
        }
        assertEquals("", TKPUtil.getIssueTalkText(context, 1));
        assertEquals("draft 13", TKPUtil.getIssueTalkText(context, 13));
        assertTrue(TKPUtil.getIssueTalkText(context, 4).startsWith("draft"));
    }
}
