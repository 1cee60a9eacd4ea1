package com.cymevia.securecomm;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.databinding.ActivityDeleteAccountBindingImpl;
import com.cymevia.securecomm.databinding.ActivityFindPeopleNearbyBindingImpl;
import com.cymevia.securecomm.databinding.ActivityKanbanCalendarBindingImpl;
import com.cymevia.securecomm.databinding.ActivityOfficialAccountBindingImpl;
import com.cymevia.securecomm.databinding.ActivityScheduleMessageDetailBindingImpl;
import com.cymevia.securecomm.databinding.ItemBoardCardCalendarBindingImpl;
import com.cymevia.securecomm.databinding.ItemBoardCardCalendarSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCalendarEmptyLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarDuedateSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarTitleSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemOfficialAccountBindingImpl;
import com.cymevia.securecomm.databinding.ItemOfficialAccountSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemPeopleChatBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleMessageDetailBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run from 1 to 16 with no gaps; 0 is never used because the lookup returns 0 for
   * unknown layouts.
   */
  private static final int LAYOUT_ACTIVITYDELETEACCOUNT = 1;

  private static final int LAYOUT_ACTIVITYFINDPEOPLENEARBY = 2;

  private static final int LAYOUT_ACTIVITYKANBANCALENDAR = 3;

  private static final int LAYOUT_ACTIVITYOFFICIALACCOUNT = 4;

  private static final int LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL = 5;

  private static final int LAYOUT_ITEMBOARDCARDCALENDAR = 6;

  private static final int LAYOUT_ITEMBOARDCARDCALENDARSECTION = 7;

  private static final int LAYOUT_ITEMFINDPEOPLENEARBYSHOWINFO = 8;

  private static final int LAYOUT_ITEMKANBANCALENDAREMPTYLAYOUT = 9;

  private static final int LAYOUT_ITEMKANBANCARDCALENDAR = 10;

  private static final int LAYOUT_ITEMKANBANCARDCALENDARDUEDATESECTION = 11;

  private static final int LAYOUT_ITEMKANBANCARDCALENDARTITLESECTION = 12;

  private static final int LAYOUT_ITEMOFFICIALACCOUNT = 13;

  private static final int LAYOUT_ITEMOFFICIALACCOUNTSECTION = 14;

  private static final int LAYOUT_ITEMPEOPLECHAT = 15;

  private static final int LAYOUT_ITEMSCHEDULEMESSAGEDETAIL = 16;

  /**
   * Maps an R.layout id to a local case number. SparseIntArray.get returns 0 for an absent key, so
   * 0 marks a layout this class does not bind; for example get(R.layout.item_people_chat) gives
   * 15, while any unlisted id gives 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(16);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_delete_account, LAYOUT_ACTIVITYDELETEACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_find_people_nearby, LAYOUT_ACTIVITYFINDPEOPLENEARBY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_kanban_calendar, LAYOUT_ACTIVITYKANBANCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_official_account, LAYOUT_ACTIVITYOFFICIALACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedule_message_detail, LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_board_card_calendar, LAYOUT_ITEMBOARDCARDCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_board_card_calendar_section, LAYOUT_ITEMBOARDCARDCALENDARSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_find_people_nearby_show_info, LAYOUT_ITEMFINDPEOPLENEARBYSHOWINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_calendar_empty_layout, LAYOUT_ITEMKANBANCALENDAREMPTYLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_card_calendar, LAYOUT_ITEMKANBANCARDCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_card_calendar_duedate_section, LAYOUT_ITEMKANBANCARDCALENDARDUEDATESECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_card_calendar_title_section, LAYOUT_ITEMKANBANCARDCALENDARTITLESECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_official_account, LAYOUT_ITEMOFFICIALACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_official_account_section, LAYOUT_ITEMOFFICIALACCOUNTSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_people_chat, LAYOUT_ITEMPEOPLECHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_message_detail, LAYOUT_ITEMSCHEDULEMESSAGEDETAIL);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only layouts in this class's lookup are bound here. Any other id skips the tag check and
    // falls through to return null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout with no tag is rejected before the switch, since every case compares the
      // tag.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case matches one entry in the static lookup. Adding a layout needs a constant, a
      // lookup entry, a case here and a tag entry in InnerLayoutIdLookup.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDELETEACCOUNT: {
          // The tag must equal this exact string, which InnerLayoutIdLookup maps back to the same
          // layout. Any other tag throws rather than building a binding for the wrong layout.
          if ("layout/activity_delete_account_0".equals(tag)) {
            return new ActivityDeleteAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_delete_account is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYFINDPEOPLENEARBY: {
          if ("layout/activity_find_people_nearby_0".equals(tag)) {
            return new ActivityFindPeopleNearbyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_find_people_nearby is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYKANBANCALENDAR: {
          if ("layout/activity_kanban_calendar_0".equals(tag)) {
            return new ActivityKanbanCalendarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_kanban_calendar is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYOFFICIALACCOUNT: {
          if ("layout/activity_official_account_0".equals(tag)) {
            return new ActivityOfficialAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_official_account is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL: {
          if ("layout/activity_schedule_message_detail_0".equals(tag)) {
            return new ActivityScheduleMessageDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_schedule_message_detail is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBOARDCARDCALENDAR: {
          if ("layout/item_board_card_calendar_0".equals(tag)) {
            return new ItemBoardCardCalendarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_board_card_calendar is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMBOARDCARDCALENDARSECTION: {
          if ("layout/item_board_card_calendar_section_0".equals(tag)) {
            return new ItemBoardCardCalendarSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_board_card_calendar_section is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMFINDPEOPLENEARBYSHOWINFO: {
          if ("layout/item_find_people_nearby_show_info_0".equals(tag)) {
            return new ItemFindPeopleNearbyShowInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_find_people_nearby_show_info is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMKANBANCALENDAREMPTYLAYOUT: {
          if ("layout/item_kanban_calendar_empty_layout_0".equals(tag)) {
            return new ItemKanbanCalendarEmptyLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_calendar_empty_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMKANBANCARDCALENDAR: {
          if ("layout/item_kanban_card_calendar_0".equals(tag)) {
            return new ItemKanbanCardCalendarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_card_calendar is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMKANBANCARDCALENDARDUEDATESECTION: {
          if ("layout/item_kanban_card_calendar_duedate_section_0".equals(tag)) {
            return new ItemKanbanCardCalendarDuedateSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_card_calendar_duedate_section is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMKANBANCARDCALENDARTITLESECTION: {
          if ("layout/item_kanban_card_calendar_title_section_0".equals(tag)) {
            return new ItemKanbanCardCalendarTitleSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_card_calendar_title_section is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMOFFICIALACCOUNT: {
          if ("layout/item_official_account_0".equals(tag)) {
            return new ItemOfficialAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_official_account is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMOFFICIALACCOUNTSECTION: {
          if ("layout/item_official_account_section_0".equals(tag)) {
            return new ItemOfficialAccountSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_official_account_section is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMPEOPLECHAT: {
          if ("layout/item_people_chat_0".equals(tag)) {
            return new ItemPeopleChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_people_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSCHEDULEMESSAGEDETAIL: {
          if ("layout/item_schedule_message_detail_0".equals(tag)) {
            return new ItemScheduleMessageDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_message_detail is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts outside the lookup, because every known layout either returns a
    // binding or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read, which avoids an index exception.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case is listed, so a known layout whose first view has a tag still returns null. An
      // untagged first view throws before this point.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0, the same value the layout lookup uses for absent
    // entries.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id with no entry in InnerBrLookup.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // This class adds only the base adapters mapper as a dependency, hence the capacity of 1.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Ids and names must stay identical to the fields in BR, which cover ids 0 to 5.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(7);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "scheduleMessage");
      sKeys.put(2, "kanbanCardItem");
      sKeys.put(3, "viewModel");
      sKeys.put(4, "officialAccount");
      sKeys.put(5, "userProfile");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Inverse of the tag strings checked in getDataBinder. The keys must match those literals
     * exactly, or getLayoutId returns 0 for a layout this class does bind.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(16);

    static {
      sKeys.put("layout/activity_delete_account_0", R.layout.activity_delete_account);
      sKeys.put("layout/activity_find_people_nearby_0", R.layout.activity_find_people_nearby);
      sKeys.put("layout/activity_kanban_calendar_0", R.layout.activity_kanban_calendar);
      sKeys.put("layout/activity_official_account_0", R.layout.activity_official_account);
      sKeys.put("layout/activity_schedule_message_detail_0", R.layout.activity_schedule_message_detail);
      sKeys.put("layout/item_board_card_calendar_0", R.layout.item_board_card_calendar);
      sKeys.put("layout/item_board_card_calendar_section_0", R.layout.item_board_card_calendar_section);
      sKeys.put("layout/item_find_people_nearby_show_info_0", R.layout.item_find_people_nearby_show_info);
      sKeys.put("layout/item_kanban_calendar_empty_layout_0", R.layout.item_kanban_calendar_empty_layout);
      sKeys.put("layout/item_kanban_card_calendar_0", R.layout.item_kanban_card_calendar);
      sKeys.put("layout/item_kanban_card_calendar_duedate_section_0", R.layout.item_kanban_card_calendar_duedate_section);
      sKeys.put("layout/item_kanban_card_calendar_title_section_0", R.layout.item_kanban_card_calendar_title_section);
      sKeys.put("layout/item_official_account_0", R.layout.item_official_account);
      sKeys.put("layout/item_official_account_section_0", R.layout.item_official_account_section);
      sKeys.put("layout/item_people_chat_0", R.layout.item_people_chat);
      sKeys.put("layout/item_schedule_message_detail_0", R.layout.item_schedule_message_detail);
    }
  }
}
