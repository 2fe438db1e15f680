/*
 * Walks the group editor through creating one group and editing another, with the member picker
 * and the server in the loop. The creation half checks the name field's input filters and picks
 * two members through MemberList in add mode. It then saves and reads the new group back from
 * server state. The edit half opens group 100 from its member list and renames it. It checks that
 * the new name reaches the server, the member list title and the next edit intent.
 */
package zallera.tkp_push_message.issue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.State;

import zallera.tkp_push_message.R;
import zallera.tkp_push_message.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GroupCreateTest extends ServerTest {

    @Test
    public void createsAGroupWithPickedMembersAndEditsOne() throws Exception {
        logIn("u1001", "김민준", "01011110001");
        // The order extra of 2 becomes the new group's orderNo on the server.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupCreate.class).putExtra("order", 2);
        GroupCreate create = Robolectric.buildActivity(GroupCreate.class, start).setup().get();
        EditText name = create.findViewById(R.id.name_et);
        name.setText("품질개선팀회의");
        // Text that is too long is cut, and the field keeps only the first five of the seven
        // characters typed.
        assertEquals("품질개선팀", name.getText().toString());
        name.setText("품질");
        // A surrogate-pair character is appended; the field refuses it, keeps its text and shows
        // the toast.
        name.append("\uD83D\uDE00");
        assertEquals("품질", name.getText().toString());
        assertEquals("이모티콘은 사용하실 수 없습니다.", ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.select_member).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        // The picker must be opened in add mode, compared by the enum's ordinal.
        assertEquals(MemberList.MemberListMode.MemberListModeAdd.ordinal(), pick.intent.getIntExtra("mode", -1));
        MemberList picker = Robolectric.buildActivity(MemberList.class, pick.intent).setup().get();
        ListView rows = picker.findViewById(R.id.member_list);
        waitFor(() -> rows.getAdapter() != null);
        // Rows are tapped by the name they show, selecting two members.
        MemberListTest.tap(rows, "이서연");
        MemberListTest.tap(rows, "최수아");
        picker.findViewById(R.id.navi_right).performClick();
        // The picker's result intent is handed back by hand, because results do not pass between
        // separately built activities.
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Both picked members now appear in the editor's list.
        assertEquals(2, ((ListView) create.findViewById(R.id.list_view)).getAdapter().getCount());

        create.findViewById(R.id.navi_right).performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // Saved after the seeded group 100, the new group gets id 101 and stores the picked
        // members as the userkeys u1002 and u1004.
        State.Group made = server.state().group(101);
        assertEquals("품질", made.name);
        assertEquals(List.of("u1002", "u1004"), made.members);
        assertEquals(2, made.orderNo);

        // Group 100 is opened in normal mode, with its name passed as an extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MemberList.class).putExtra("group_id", 100)
                .putExtra("mode", MemberList.MemberListMode.MemberListModeNormal.ordinal()).putExtra("name", "설비개선 TF");
        MemberList group = Robolectric.buildActivity(MemberList.class, open).setup().get();
        waitFor(() -> ((ListView) group.findViewById(R.id.member_list)).getAdapter() != null);
        // The edit menu item starts the editor for a result.
        MemberListTest.menu(group, "그룹 편집");
        ShadowActivity.IntentForResult edit = shadowOf(group).getNextStartedActivityForResult();
        GroupCreate editor = Robolectric.buildActivity(GroupCreate.class, edit.intent).setup().get();
        // The editor switches to its edit title and fills in the group's name and both current
        // members.
        assertEquals("그룹 수정", ((TextView) editor.findViewById(R.id.navi_title)).getText().toString());
        assertEquals(2, ((ListView) editor.findViewById(R.id.list_view)).getAdapter().getCount());
        EditText newName = editor.findViewById(R.id.name_et);
        assertEquals("설비개선 TF", newName.getText().toString());
        newName.setText("설비TF");
        editor.findViewById(R.id.navi_right).performClick();
        waitFor(editor::isFinishing);
        assertEquals("설비TF", server.state().group(100).name);
        // Renaming leaves the group's members as they were.
        assertEquals(List.of("u1002", "u1003"), server.state().group(100).members);
        shadowOf(group).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // The member list's title changes only once the editor's result is delivered.
        assertEquals("설비TF", ((TextView) group.findViewById(R.id.navi_title)).getText().toString());
        MemberListTest.menu(group, "그룹 편집");
        // The next edit intent carries the new name, so the screen kept it and not its original
        // extra.
        assertEquals("설비TF", shadowOf(group).getNextStartedActivityForResult().intent.getStringExtra("name"));
    }
}
