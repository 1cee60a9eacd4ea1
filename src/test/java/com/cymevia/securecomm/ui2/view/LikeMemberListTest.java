/*
 * Checks that GroupContactActivity, started with the extras PostDetailActivity uses for a post's
 * likes, lists the display names stored for the given accounts. The test stores two contacts for
 * the main account and builds the intent. It then sets up the activity through Robolectric and
 * collects the text of every child row of the expandable list, across all groups. The @After step
 * clears PreferenceUtil's global data so the next test starts without a main account.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The like list of a post opens GroupContactActivity the way PostDetailActivity does, and names the likers. */
@RunWith(RobolectricTestRunner.class)
public class LikeMemberListTest {

    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    @Test
    public void likeListShowsMembers() {
        PreferenceUtil.getInstance().setMainAccount("alice");
        // The database instance is taken for "alice", the same name just set as main account.
        SecureCommDBManager db = SecureCommDBManager.getInstance("alice");
        // The two contacts differ in their last flag, yet the assertion expects both names.
        db.addContact("bob", "Bob", "", 42L, false, true);
        db.addContact("carl", "Carl", "", 43L, false, false);

        // As PostDetailActivity.goLikeMemberActivity builds it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_SHOW_LIST", true);
        // The assertion at the end expects the names in this same order, Bob then Carl.
        bundle.putStringArrayList("KEY_MEMBER_LIST", new ArrayList<>(Arrays.asList("bob", "carl")));
        intent.putExtras(bundle);
        GroupContactActivity activity = Robolectric.buildActivity(GroupContactActivity.class, intent).setup().get();

        ExpandableListView list = activity.findViewById(R.id.listContact);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Children of every group are gathered, so the check holds however the adapter splits
        // members into groups.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // A null convertView makes the adapter inflate a fresh row for each child.
                TextView name = adapter.getChildView(g, c, false, null, list).findViewById(R.id.textContact);
                names.add(name.getText().toString());
            }
        }
        assertEquals(Arrays.asList("Bob", "Carl"), names);
    }
}
