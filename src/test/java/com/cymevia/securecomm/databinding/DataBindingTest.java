/*
 * Checks that the app's generated data-binding classes are found and wired up under Robolectric.
 * The first test inflates an activity layout through DataBindingUtil.setContentView, as the topic
 * detail screen does, and checks the fields, the root tag and the nested binding for an included
 * layout. The second test has ScheduleItemAdapter create a view holder and recovers its binding
 * from the item view.
 */
package com.cymevia.securecomm.databinding;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * DataBindingUtil finds the app's mapper and binds the layouts the app inflates through bindings.
 */
@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    @Test
    public void activityLayoutWithIncludeBindsThroughDataBindingUtil() {
        // Only create is run; setContentView below supplies the layout.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        // As ScheduleTopicDetailActivity.onCreate does.
        ActivityScheduleTopicDetailBinding binding = DataBindingUtil.setContentView(activity, R.layout.activity_schedule_topic_detail);

        // The generated Impl class shows that the app's mapper, not a fallback, produced the
        // binding.
        assertTrue(binding instanceof ActivityScheduleTopicDetailBindingImpl);
        // getBinding on the root returns the same object, so the binding is tagged on its root
        // view.
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
        // The field points at the very view the activity finds by id, not at a copy.
        assertSame(activity.findViewById(R.id.toolbar), binding.toolbar);
        assertTrue(binding.toolbar instanceof Toolbar);
        assertTrue(binding.recyclerView instanceof RecyclerView);
        assertNotNull(binding.refreshLayout);
        assertNotNull(binding.appBar);
        assertNotNull(binding.lottieAnimationView);
        // The included layout gets its own binding, attached under the root.
        assertTrue(binding.showInfoLayout instanceof ItemFindPeopleNearbyShowInfoBindingImpl);
        // The included layout's root sits directly under the outer root.
        assertSame(binding.getRoot(), binding.showInfoLayout.getRoot().getParent());
        assertNotNull(binding.showInfoLayout.goToSettingsBtn);
        assertNotNull(binding.showInfoLayout.showInfoTitleTxt);
    }

    @Test
    public void itemLayoutBindsThroughAdapterInflate() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        FrameLayout parent = new FrameLayout(activity);
        // An empty item list is enough, because only holder creation is exercised and no item is
        // bound.
        ScheduleItemAdapter adapter = new ScheduleItemAdapter(activity, new ArrayList<>(), null, "account", false);

        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0); // scheduleType.VIEW_MSG_ITEM

        // The item view carries its binding, so the adapter inflated it through the data-binding
        // classes.
        ItemScheduleMsgContentCardBinding binding = DataBindingUtil.getBinding(holder.itemView);
        assertTrue(binding instanceof ItemScheduleMsgContentCardBindingImpl);
        // The row is inflated without being attached; RecyclerView adds the holder's view to
        // itself later.
        assertEquals(0, parent.getChildCount());
        assertNotNull(binding.scheduleCardView);
        assertNotNull(binding.scheduleContentLayout);
        assertNotNull(binding.scheduleContentTxt);
        assertNotNull(binding.scheduleTimeTxt);
    }
}
