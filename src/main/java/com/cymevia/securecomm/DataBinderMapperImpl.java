/*
 * Builds the binding object for an inflated view of one of 134 layouts and answers two reverse
 * lookups. getDataBinder maps a resource layout id to a local number through
 * INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag against the expected "layout/<name>_0"
 * string, then constructs the matching binding class. getLayoutId maps that tag string back to the
 * resource id through InnerLayoutIdLookup, and convertBrIdToString maps a variable id to its name
 * through InnerBrLookup. All three tables are static, filled once at class initialisation and only
 * read afterwards, so they must name the same layouts and tags.
 */
package com.cymevia.securecomm;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.databinding.ActivityChatRoom2BindingImpl;
import com.cymevia.securecomm.databinding.ActivityDarkThemeSettingBindingImpl;
import com.cymevia.securecomm.databinding.ActivityDeleteAccountBindingImpl;
import com.cymevia.securecomm.databinding.ActivityFindPeopleNearbyBindingImpl;
import com.cymevia.securecomm.databinding.ActivityGroupChatRoom2BindingImpl;
import com.cymevia.securecomm.databinding.ActivityKanbanCalendarBindingImpl;
import com.cymevia.securecomm.databinding.ActivityOfficialAccountBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayHistoryBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayLoginBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayReceiveBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayTokenDetailBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayTransactionDetailBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayTransferBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayTransferConfirmBindingImpl;
import com.cymevia.securecomm.databinding.ActivityPayWalletBindingImpl;
import com.cymevia.securecomm.databinding.ActivityScheduleMessageDetailBindingImpl;
import com.cymevia.securecomm.databinding.ActivitySchedulePageBindingImpl;
import com.cymevia.securecomm.databinding.ActivityScheduleTopicDetailBindingImpl;
import com.cymevia.securecomm.databinding.ActivityVerifyAuthCodeBindingImpl;
import com.cymevia.securecomm.databinding.ActivityWalletSettigsBindingImpl;
import com.cymevia.securecomm.databinding.AtFunctionFrameBindingImpl;
import com.cymevia.securecomm.databinding.BotMenuLayoutBindingImpl;
import com.cymevia.securecomm.databinding.CallFeatureLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ChatFunctionFrameBindingImpl;
import com.cymevia.securecomm.databinding.ChatRoomAppbarBindingImpl;
import com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ChatroomBottomLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ChatroomFeatureBarBindingImpl;
import com.cymevia.securecomm.databinding.ChatroomSpeakerLayoutBindingImpl;
import com.cymevia.securecomm.databinding.DialogNewStyleOneOptionBindingImpl;
import com.cymevia.securecomm.databinding.DialogNewStyleThreeOptionBindingImpl;
import com.cymevia.securecomm.databinding.DialogNewStyleTwoOptionBindingImpl;
import com.cymevia.securecomm.databinding.FragmentBackupCodeBindingImpl;
import com.cymevia.securecomm.databinding.FragmentCheckSecuritySettingsBindingImpl;
import com.cymevia.securecomm.databinding.FragmentPayHistoryTabBindingImpl;
import com.cymevia.securecomm.databinding.FragmentScheduleSentBindingImpl;
import com.cymevia.securecomm.databinding.FragmentScheduleUnSendBindingImpl;
import com.cymevia.securecomm.databinding.FragmentTwoFactorAuthBindingImpl;
import com.cymevia.securecomm.databinding.FragmentTwoFactorHintBindingImpl;
import com.cymevia.securecomm.databinding.FragmentVerifyAuthCodeBindingImpl;
import com.cymevia.securecomm.databinding.FragmentWalletPolicyBindingImpl;
import com.cymevia.securecomm.databinding.FragmentWalletSettingsBindingImpl;
import com.cymevia.securecomm.databinding.FragmentWalletTutorialBindingImpl;
import com.cymevia.securecomm.databinding.FrameQuoteLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ItemBoardCardCalendarBindingImpl;
import com.cymevia.securecomm.databinding.ItemBoardCardCalendarSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemGroupMemberFolderBindingImpl;
import com.cymevia.securecomm.databinding.ItemIsTypingBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCalendarEmptyLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarDuedateSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarTitleSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemOfficialAccountBindingImpl;
import com.cymevia.securecomm.databinding.ItemOfficialAccountSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemOfficialDataBindingImpl;
import com.cymevia.securecomm.databinding.ItemOfficialDataSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayActionsBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayAssetsListBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayHistoryBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTokenAssetsBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTotalAssetsBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferAmountInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferBalanceInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferConfirmBottomBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferConfirmInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferConfirmOverviewBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferContactInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayTransferOutsideInfoBindingImpl;
import com.cymevia.securecomm.databinding.ItemPayUnitListBindingImpl;
import com.cymevia.securecomm.databinding.ItemPeopleChatBindingImpl;
import com.cymevia.securecomm.databinding.ItemPinMessageFolderBindingImpl;
import com.cymevia.securecomm.databinding.ItemPostMessageFolderBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderCardContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderContactContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderEndtimeSectionBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderFileContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderImageCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderImageContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderMsgContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderVideoContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemReminderVoiceContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleFileContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleFileContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleGifContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleGifContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleImageContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleImageContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleMessageDetailBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleMsgContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleMsgContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemSchedulePromptBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleStickerContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleStickerContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleTopicDetailBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleVideoContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleVideoContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleVoiceContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemScheduleVoiceContentCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemScrollToBottomBindingImpl;
import com.cymevia.securecomm.databinding.ItemSearchMemberCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemSearchMessageCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemSearchSectionCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemSocialCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemSocialLikeBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryCardBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryContactContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryFileContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryGifContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryImageContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryMsgContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryNoExistContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryStickerContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryVideoContentBindingImpl;
import com.cymevia.securecomm.databinding.ItemSummaryVoiceContentBindingImpl;
import com.cymevia.securecomm.databinding.MainFunctionFrameBindingImpl;
import com.cymevia.securecomm.databinding.MoreChatroomFeatureBindingImpl;
import com.cymevia.securecomm.databinding.NetworkUnstableLayoutBindingImpl;
import com.cymevia.securecomm.databinding.PayInvalidVerificationLayoutBindingImpl;
import com.cymevia.securecomm.databinding.QuickChatContentLayoutBindingImpl;
import com.cymevia.securecomm.databinding.RecordAnimationLayoutBindingImpl;
import com.cymevia.securecomm.databinding.RecordVoiceLayoutBindingImpl;
import com.cymevia.securecomm.databinding.ReminderFragmentBindingImpl;
import com.cymevia.securecomm.databinding.ScheduleFragmentBindingImpl;
import com.cymevia.securecomm.databinding.SearchResultDialogBindingImpl;
import com.cymevia.securecomm.databinding.SearchResultFragmentBindingImpl;
import com.cymevia.securecomm.databinding.SearchResultTabFragmentBindingImpl;
import com.cymevia.securecomm.databinding.SocialFragmentBindingImpl;
import com.cymevia.securecomm.databinding.StickerSuggestionFrameBindingImpl;
import com.cymevia.securecomm.databinding.SummaryFragmentBindingImpl;
import com.cymevia.securecomm.databinding.WalletResetSuccessLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each public method answers only for the layouts and ids listed in this class. For anything else
 * it returns null or 0 rather than throwing. The one exception is a known layout that arrives with
 * a missing or wrong root tag, which makes getDataBinder throw.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids run from 1 to 134 with no gaps; 0 is never used because the lookup returns 0 for
   * unknown layouts.
   */
  private static final int LAYOUT_ACTIVITYCHATROOM2 = 1;

  /**
   * Each constant is both a switch label in getDataBinder and a value stored by the static block.
   * Values must stay distinct, because duplicate case labels do not compile. They must also stay
   * above zero, because getDataBinder skips any lookup result of 0 or less.
   */
  private static final int LAYOUT_ACTIVITYDARKTHEMESETTING = 2;

  private static final int LAYOUT_ACTIVITYDELETEACCOUNT = 3;

  private static final int LAYOUT_ACTIVITYFINDPEOPLENEARBY = 4;

  private static final int LAYOUT_ACTIVITYGROUPCHATROOM2 = 5;

  private static final int LAYOUT_ACTIVITYKANBANCALENDAR = 6;

  private static final int LAYOUT_ACTIVITYOFFICIALACCOUNT = 7;

  private static final int LAYOUT_ACTIVITYPAYHISTORY = 8;

  private static final int LAYOUT_ACTIVITYPAYLOGIN = 9;

  private static final int LAYOUT_ACTIVITYPAYRECEIVE = 10;

  private static final int LAYOUT_ACTIVITYPAYTOKENDETAIL = 11;

  private static final int LAYOUT_ACTIVITYPAYTRANSACTIONDETAIL = 12;

  private static final int LAYOUT_ACTIVITYPAYTRANSFER = 13;

  private static final int LAYOUT_ACTIVITYPAYTRANSFERCONFIRM = 14;

  private static final int LAYOUT_ACTIVITYPAYWALLET = 15;

  private static final int LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL = 16;

  private static final int LAYOUT_ACTIVITYSCHEDULEPAGE = 17;

  private static final int LAYOUT_ACTIVITYSCHEDULETOPICDETAIL = 18;

  private static final int LAYOUT_ACTIVITYVERIFYAUTHCODE = 19;

  /**
   * Local id 19 for the activity, while the fragment layout with the same suffix takes 40; similar
   * names still get separate numbers, cases and tags.
   */
  private static final int LAYOUT_ACTIVITYWALLETSETTIGS = 20;

  private static final int LAYOUT_ATFUNCTIONFRAME = 21;

  private static final int LAYOUT_BOTMENULAYOUT = 22;

  private static final int LAYOUT_CALLFEATURELAYOUT = 23;

  private static final int LAYOUT_CHATFUNCTIONFRAME = 24;

  private static final int LAYOUT_CHATROOMAPPBAR = 25;

  private static final int LAYOUT_CHATROOMLISTMESSAGELAYOUT = 26;

  private static final int LAYOUT_CHATROOMBOTTOMLAYOUT = 27;

  private static final int LAYOUT_CHATROOMFEATUREBAR = 28;

  private static final int LAYOUT_CHATROOMSPEAKERLAYOUT = 29;

  private static final int LAYOUT_DIALOGNEWSTYLEONEOPTION = 30;

  private static final int LAYOUT_DIALOGNEWSTYLETHREEOPTION = 31;

  private static final int LAYOUT_DIALOGNEWSTYLETWOOPTION = 32;

  private static final int LAYOUT_FRAGMENTBACKUPCODE = 33;

  private static final int LAYOUT_FRAGMENTCHECKSECURITYSETTINGS = 34;

  private static final int LAYOUT_FRAGMENTPAYHISTORYTAB = 35;

  private static final int LAYOUT_FRAGMENTSCHEDULESENT = 36;

  private static final int LAYOUT_FRAGMENTSCHEDULEUNSEND = 37;

  private static final int LAYOUT_FRAGMENTTWOFACTORAUTH = 38;

  private static final int LAYOUT_FRAGMENTTWOFACTORHINT = 39;

  private static final int LAYOUT_FRAGMENTVERIFYAUTHCODE = 40;

  private static final int LAYOUT_FRAGMENTWALLETPOLICY = 41;

  private static final int LAYOUT_FRAGMENTWALLETSETTINGS = 42;

  private static final int LAYOUT_FRAGMENTWALLETTUTORIAL = 43;

  private static final int LAYOUT_FRAMEQUOTELAYOUT = 44;

  private static final int LAYOUT_ITEMBOARDCARDCALENDAR = 45;

  private static final int LAYOUT_ITEMBOARDCARDCALENDARSECTION = 46;

  private static final int LAYOUT_ITEMFINDPEOPLENEARBYSHOWINFO = 47;

  private static final int LAYOUT_ITEMGROUPMEMBERFOLDER = 48;

  private static final int LAYOUT_ITEMISTYPING = 49;

  private static final int LAYOUT_ITEMKANBANCALENDAREMPTYLAYOUT = 50;

  private static final int LAYOUT_ITEMKANBANCARDCALENDAR = 51;

  private static final int LAYOUT_ITEMKANBANCARDCALENDARDUEDATESECTION = 52;

  private static final int LAYOUT_ITEMKANBANCARDCALENDARTITLESECTION = 53;

  private static final int LAYOUT_ITEMOFFICIALACCOUNT = 54;

  private static final int LAYOUT_ITEMOFFICIALACCOUNTSECTION = 55;

  private static final int LAYOUT_ITEMOFFICIALDATA = 56;

  private static final int LAYOUT_ITEMOFFICIALDATASECTION = 57;

  private static final int LAYOUT_ITEMPAYACTIONS = 58;

  private static final int LAYOUT_ITEMPAYASSETSLIST = 59;

  private static final int LAYOUT_ITEMPAYHISTORY = 60;

  private static final int LAYOUT_ITEMPAYTOKENASSETS = 61;

  private static final int LAYOUT_ITEMPAYTOTALASSETS = 62;

  private static final int LAYOUT_ITEMPAYTRANSFERAMOUNTINFO = 63;

  private static final int LAYOUT_ITEMPAYTRANSFERBALANCEINFO = 64;

  private static final int LAYOUT_ITEMPAYTRANSFERCONFIRMBOTTOM = 65;

  private static final int LAYOUT_ITEMPAYTRANSFERCONFIRMINFO = 66;

  private static final int LAYOUT_ITEMPAYTRANSFERCONFIRMOVERVIEW = 67;

  private static final int LAYOUT_ITEMPAYTRANSFERCONFIRMTRANSACTION = 68;

  private static final int LAYOUT_ITEMPAYTRANSFERCONTACTINFO = 69;

  private static final int LAYOUT_ITEMPAYTRANSFEROUTSIDEINFO = 70;

  private static final int LAYOUT_ITEMPAYUNITLIST = 71;

  private static final int LAYOUT_ITEMPEOPLECHAT = 72;

  private static final int LAYOUT_ITEMPINMESSAGEFOLDER = 73;

  private static final int LAYOUT_ITEMPOSTMESSAGEFOLDER = 74;

  private static final int LAYOUT_ITEMREMINDERCARD = 75;

  private static final int LAYOUT_ITEMREMINDERCARDCONTENT = 76;

  private static final int LAYOUT_ITEMREMINDERCONTACTCONTENT = 77;

  private static final int LAYOUT_ITEMREMINDERENDTIMESECTION = 78;

  private static final int LAYOUT_ITEMREMINDERFILECONTENT = 79;

  private static final int LAYOUT_ITEMREMINDERIMAGECARD = 80;

  private static final int LAYOUT_ITEMREMINDERIMAGECONTENT = 81;

  private static final int LAYOUT_ITEMREMINDERMSGCONTENT = 82;

  private static final int LAYOUT_ITEMREMINDERVIDEOCONTENT = 83;

  private static final int LAYOUT_ITEMREMINDERVOICECONTENT = 84;

  private static final int LAYOUT_ITEMSCHEDULECARD = 85;

  private static final int LAYOUT_ITEMSCHEDULEFILECONTENT = 86;

  private static final int LAYOUT_ITEMSCHEDULEFILECONTENTCARD = 87;

  private static final int LAYOUT_ITEMSCHEDULEGIFCONTENT = 88;

  private static final int LAYOUT_ITEMSCHEDULEGIFCONTENTCARD = 89;

  private static final int LAYOUT_ITEMSCHEDULEIMAGECONTENT = 90;

  private static final int LAYOUT_ITEMSCHEDULEIMAGECONTENTCARD = 91;

  /**
   * Local id 92 for the item layout, separate from LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL at 16;
   * only the constant name is used in the switch, never the raw number.
   */
  private static final int LAYOUT_ITEMSCHEDULEMESSAGEDETAIL = 92;

  private static final int LAYOUT_ITEMSCHEDULEMSGCONTENT = 93;

  private static final int LAYOUT_ITEMSCHEDULEMSGCONTENTCARD = 94;

  private static final int LAYOUT_ITEMSCHEDULEPROMPT = 95;

  private static final int LAYOUT_ITEMSCHEDULESTICKERCONTENT = 96;

  private static final int LAYOUT_ITEMSCHEDULESTICKERCONTENTCARD = 97;

  private static final int LAYOUT_ITEMSCHEDULETOPICDETAIL = 98;

  private static final int LAYOUT_ITEMSCHEDULEVIDEOCONTENT = 99;

  private static final int LAYOUT_ITEMSCHEDULEVIDEOCONTENTCARD = 100;

  private static final int LAYOUT_ITEMSCHEDULEVOICECONTENT = 101;

  private static final int LAYOUT_ITEMSCHEDULEVOICECONTENTCARD = 102;

  private static final int LAYOUT_ITEMSCROLLTOBOTTOM = 103;

  private static final int LAYOUT_ITEMSEARCHMEMBERCARD = 104;

  private static final int LAYOUT_ITEMSEARCHMESSAGECARD = 105;

  private static final int LAYOUT_ITEMSEARCHSECTIONCARD = 106;

  private static final int LAYOUT_ITEMSOCIALCARD = 107;

  private static final int LAYOUT_ITEMSOCIALLIKE = 108;

  private static final int LAYOUT_ITEMSUMMARYCARD = 109;

  private static final int LAYOUT_ITEMSUMMARYCONTACTCONTENT = 110;

  private static final int LAYOUT_ITEMSUMMARYFILECONTENT = 111;

  private static final int LAYOUT_ITEMSUMMARYGIFCONTENT = 112;

  private static final int LAYOUT_ITEMSUMMARYIMAGECONTENT = 113;

  private static final int LAYOUT_ITEMSUMMARYMSGCONTENT = 114;

  private static final int LAYOUT_ITEMSUMMARYNOEXISTCONTENT = 115;

  private static final int LAYOUT_ITEMSUMMARYSTICKERCONTENT = 116;

  private static final int LAYOUT_ITEMSUMMARYVIDEOCONTENT = 117;

  private static final int LAYOUT_ITEMSUMMARYVOICECONTENT = 118;

  private static final int LAYOUT_MAINFUNCTIONFRAME = 119;

  private static final int LAYOUT_MORECHATROOMFEATURE = 120;

  private static final int LAYOUT_NETWORKUNSTABLELAYOUT = 121;

  private static final int LAYOUT_PAYINVALIDVERIFICATIONLAYOUT = 122;

  private static final int LAYOUT_QUICKCHATCONTENTLAYOUT = 123;

  private static final int LAYOUT_RECORDANIMATIONLAYOUT = 124;

  private static final int LAYOUT_RECORDVOICELAYOUT = 125;

  private static final int LAYOUT_REMINDERFRAGMENT = 126;

  private static final int LAYOUT_SCHEDULEFRAGMENT = 127;

  private static final int LAYOUT_SEARCHRESULTDIALOG = 128;

  private static final int LAYOUT_SEARCHRESULTFRAGMENT = 129;

  private static final int LAYOUT_SEARCHRESULTTABFRAGMENT = 130;

  private static final int LAYOUT_SOCIALFRAGMENT = 131;

  private static final int LAYOUT_STICKERSUGGESTIONFRAME = 132;

  private static final int LAYOUT_SUMMARYFRAGMENT = 133;

  /**
   * Highest local id. A layout added after it would take 135 and would need a put in the static
   * block, a case in getDataBinder and a tag entry in InnerLayoutIdLookup. The 134 passed as
   * capacity to the two tables is only an initial size; the tables grow past it.
   */
  private static final int LAYOUT_WALLETRESETSUCCESSLAYOUT = 134;

  /**
   * Maps an R.layout id to a local case number. SparseIntArray.get returns 0 for an absent key, so
   * 0 marks a layout this class does not bind; for example get(R.layout.item_people_chat) gives
   * 72, while any unlisted id gives 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(134);

  static {
    // Runs once during class initialisation, right after the SparseIntArray field above is
    // created. Java completes class initialisation before any thread can call getDataBinder, so
    // every call sees all 134 entries.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_chat_room2, LAYOUT_ACTIVITYCHATROOM2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_dark_theme_setting, LAYOUT_ACTIVITYDARKTHEMESETTING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_delete_account, LAYOUT_ACTIVITYDELETEACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_find_people_nearby, LAYOUT_ACTIVITYFINDPEOPLENEARBY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_group_chat_room2, LAYOUT_ACTIVITYGROUPCHATROOM2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_kanban_calendar, LAYOUT_ACTIVITYKANBANCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_official_account, LAYOUT_ACTIVITYOFFICIALACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_history, LAYOUT_ACTIVITYPAYHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_login, LAYOUT_ACTIVITYPAYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_receive, LAYOUT_ACTIVITYPAYRECEIVE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_token_detail, LAYOUT_ACTIVITYPAYTOKENDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_transaction_detail, LAYOUT_ACTIVITYPAYTRANSACTIONDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_transfer, LAYOUT_ACTIVITYPAYTRANSFER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_transfer_confirm, LAYOUT_ACTIVITYPAYTRANSFERCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_pay_wallet, LAYOUT_ACTIVITYPAYWALLET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedule_message_detail, LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedule_page, LAYOUT_ACTIVITYSCHEDULEPAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_schedule_topic_detail, LAYOUT_ACTIVITYSCHEDULETOPICDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_verify_auth_code, LAYOUT_ACTIVITYVERIFYAUTHCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_wallet_settigs, LAYOUT_ACTIVITYWALLETSETTIGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.at_function_frame, LAYOUT_ATFUNCTIONFRAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bot_menu_layout, LAYOUT_BOTMENULAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.call_feature_layout, LAYOUT_CALLFEATURELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_function_frame, LAYOUT_CHATFUNCTIONFRAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_room_appbar, LAYOUT_CHATROOMAPPBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chat_room_list_message_layout, LAYOUT_CHATROOMLISTMESSAGELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chatroom_bottom_layout, LAYOUT_CHATROOMBOTTOMLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chatroom_feature_bar, LAYOUT_CHATROOMFEATUREBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.chatroom_speaker_layout, LAYOUT_CHATROOMSPEAKERLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_new_style_one_option, LAYOUT_DIALOGNEWSTYLEONEOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_new_style_three_option, LAYOUT_DIALOGNEWSTYLETHREEOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_new_style_two_option, LAYOUT_DIALOGNEWSTYLETWOOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_backup_code, LAYOUT_FRAGMENTBACKUPCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_check_security_settings, LAYOUT_FRAGMENTCHECKSECURITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_pay_history_tab, LAYOUT_FRAGMENTPAYHISTORYTAB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_schedule_sent, LAYOUT_FRAGMENTSCHEDULESENT);
    // Keys are R.layout resource ids and values are the local numbers. Passing a local number such
    // as 37 to getDataBinder looks it up as a resource id, not as a case number.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_schedule_un_send, LAYOUT_FRAGMENTSCHEDULEUNSEND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_two_factor_auth, LAYOUT_FRAGMENTTWOFACTORAUTH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_two_factor_hint, LAYOUT_FRAGMENTTWOFACTORHINT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_verify_auth_code, LAYOUT_FRAGMENTVERIFYAUTHCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_wallet_policy, LAYOUT_FRAGMENTWALLETPOLICY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_wallet_settings, LAYOUT_FRAGMENTWALLETSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_wallet_tutorial, LAYOUT_FRAGMENTWALLETTUTORIAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.frame_quote_layout, LAYOUT_FRAMEQUOTELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_board_card_calendar, LAYOUT_ITEMBOARDCARDCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_board_card_calendar_section, LAYOUT_ITEMBOARDCARDCALENDARSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_find_people_nearby_show_info, LAYOUT_ITEMFINDPEOPLENEARBYSHOWINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_group_member_folder, LAYOUT_ITEMGROUPMEMBERFOLDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_is_typing, LAYOUT_ITEMISTYPING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_calendar_empty_layout, LAYOUT_ITEMKANBANCALENDAREMPTYLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_card_calendar, LAYOUT_ITEMKANBANCARDCALENDAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_card_calendar_duedate_section, LAYOUT_ITEMKANBANCARDCALENDARDUEDATESECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_kanban_card_calendar_title_section, LAYOUT_ITEMKANBANCARDCALENDARTITLESECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_official_account, LAYOUT_ITEMOFFICIALACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_official_account_section, LAYOUT_ITEMOFFICIALACCOUNTSECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_official_data, LAYOUT_ITEMOFFICIALDATA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_official_data_section, LAYOUT_ITEMOFFICIALDATASECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_actions, LAYOUT_ITEMPAYACTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_assets_list, LAYOUT_ITEMPAYASSETSLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_history, LAYOUT_ITEMPAYHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_token_assets, LAYOUT_ITEMPAYTOKENASSETS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_total_assets, LAYOUT_ITEMPAYTOTALASSETS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_amount_info, LAYOUT_ITEMPAYTRANSFERAMOUNTINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_balance_info, LAYOUT_ITEMPAYTRANSFERBALANCEINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_confirm_bottom, LAYOUT_ITEMPAYTRANSFERCONFIRMBOTTOM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_confirm_info, LAYOUT_ITEMPAYTRANSFERCONFIRMINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_confirm_overview, LAYOUT_ITEMPAYTRANSFERCONFIRMOVERVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_confirm_transaction, LAYOUT_ITEMPAYTRANSFERCONFIRMTRANSACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_contact_info, LAYOUT_ITEMPAYTRANSFERCONTACTINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_transfer_outside_info, LAYOUT_ITEMPAYTRANSFEROUTSIDEINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pay_unit_list, LAYOUT_ITEMPAYUNITLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_people_chat, LAYOUT_ITEMPEOPLECHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_pin_message_folder, LAYOUT_ITEMPINMESSAGEFOLDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_post_message_folder, LAYOUT_ITEMPOSTMESSAGEFOLDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_card, LAYOUT_ITEMREMINDERCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_card_content, LAYOUT_ITEMREMINDERCARDCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_contact_content, LAYOUT_ITEMREMINDERCONTACTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_endtime_section, LAYOUT_ITEMREMINDERENDTIMESECTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_file_content, LAYOUT_ITEMREMINDERFILECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_image_card, LAYOUT_ITEMREMINDERIMAGECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_image_content, LAYOUT_ITEMREMINDERIMAGECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_msg_content, LAYOUT_ITEMREMINDERMSGCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_video_content, LAYOUT_ITEMREMINDERVIDEOCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_reminder_voice_content, LAYOUT_ITEMREMINDERVOICECONTENT);
    // R.layout.item_schedule_card maps to 85. SparseIntArray keeps its keys sorted and finds them
    // by binary search, so the order of these puts has no effect on lookups.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_card, LAYOUT_ITEMSCHEDULECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_file_content, LAYOUT_ITEMSCHEDULEFILECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_file_content_card, LAYOUT_ITEMSCHEDULEFILECONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_gif_content, LAYOUT_ITEMSCHEDULEGIFCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_gif_content_card, LAYOUT_ITEMSCHEDULEGIFCONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_image_content, LAYOUT_ITEMSCHEDULEIMAGECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_image_content_card, LAYOUT_ITEMSCHEDULEIMAGECONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_message_detail, LAYOUT_ITEMSCHEDULEMESSAGEDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_msg_content, LAYOUT_ITEMSCHEDULEMSGCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_msg_content_card, LAYOUT_ITEMSCHEDULEMSGCONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_prompt, LAYOUT_ITEMSCHEDULEPROMPT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_sticker_content, LAYOUT_ITEMSCHEDULESTICKERCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_sticker_content_card, LAYOUT_ITEMSCHEDULESTICKERCONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_topic_detail, LAYOUT_ITEMSCHEDULETOPICDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_video_content, LAYOUT_ITEMSCHEDULEVIDEOCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_video_content_card, LAYOUT_ITEMSCHEDULEVIDEOCONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_voice_content, LAYOUT_ITEMSCHEDULEVOICECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_schedule_voice_content_card, LAYOUT_ITEMSCHEDULEVOICECONTENTCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_scroll_to_bottom, LAYOUT_ITEMSCROLLTOBOTTOM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_member_card, LAYOUT_ITEMSEARCHMEMBERCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_message_card, LAYOUT_ITEMSEARCHMESSAGECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_search_section_card, LAYOUT_ITEMSEARCHSECTIONCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_social_card, LAYOUT_ITEMSOCIALCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_social_like, LAYOUT_ITEMSOCIALLIKE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_card, LAYOUT_ITEMSUMMARYCARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_contact_content, LAYOUT_ITEMSUMMARYCONTACTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_file_content, LAYOUT_ITEMSUMMARYFILECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_gif_content, LAYOUT_ITEMSUMMARYGIFCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_image_content, LAYOUT_ITEMSUMMARYIMAGECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_msg_content, LAYOUT_ITEMSUMMARYMSGCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_no_exist_content, LAYOUT_ITEMSUMMARYNOEXISTCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_sticker_content, LAYOUT_ITEMSUMMARYSTICKERCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_video_content, LAYOUT_ITEMSUMMARYVIDEOCONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_summary_voice_content, LAYOUT_ITEMSUMMARYVOICECONTENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.main_function_frame, LAYOUT_MAINFUNCTIONFRAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.more_chatroom_feature, LAYOUT_MORECHATROOMFEATURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.network_unstable_layout, LAYOUT_NETWORKUNSTABLELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.pay_invalid_verification_layout, LAYOUT_PAYINVALIDVERIFICATIONLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.quick_chat_content_layout, LAYOUT_QUICKCHATCONTENTLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.record_animation_layout, LAYOUT_RECORDANIMATIONLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.record_voice_layout, LAYOUT_RECORDVOICELAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.reminder_fragment, LAYOUT_REMINDERFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.schedule_fragment, LAYOUT_SCHEDULEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_dialog, LAYOUT_SEARCHRESULTDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_fragment, LAYOUT_SEARCHRESULTFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.search_result_tab_fragment, LAYOUT_SEARCHRESULTTABFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.social_fragment, LAYOUT_SOCIALFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sticker_suggestion_frame, LAYOUT_STICKERSUGGESTIONFRAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.summary_fragment, LAYOUT_SUMMARYFRAGMENT);
    // Last put. A layout left out of this block would make getDataBinder return null for it even
    // though its case and tag entries exist, because the lookup would give 0.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.wallet_reset_success_layout, LAYOUT_WALLETRESETSUCCESSLAYOUT);
  }

  /**
   * Takes the root view of an inflated layout and the resource id it was inflated from. The id is
   * first narrowed to a local number, then the view's tag is compared with the one exact string
   * for that layout, and only a match constructs the binding, passing the component and view
   * through unchanged. Results: a new binding for a known layout with the right tag, null for an
   * unknown layout id, and an exception for a known layout whose tag is missing or different.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Any id outside the 134 puts, including zero or a negative value, has no entry and gives 0,
    // which the next test turns into a null result.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // The tag is read only after this test, so an unknown layout id returns null without touching
    // view. With a known id, a null view fails at getTag.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root carries no tag cannot pass any of the equality checks below, so
      // this throws a plain RuntimeException instead of returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Lookup values only come from the constants, so every positive result lands in one of the
      // 134 cases below. Each case ends in a return or a throw, so the switch is never left
      // normally.
      switch(localizedLayoutId) {
        // Local id 1: a root tagged exactly "layout/activity_chat_room2_0" gets
        // ActivityChatRoom2BindingImpl, while the group chat tag
        // "layout/activity_group_chat_room2_0" fails here and throws.
        case  LAYOUT_ACTIVITYCHATROOM2: {
          // The literal is the receiver of equals, so a non-null tag of any type is compared
          // without a cast. String.equals returns false for any argument that is not a String,
          // such as an Integer tag.
          if ("layout/activity_chat_room2_0".equals(tag)) {
            // The constructor receives the component and root view exactly as passed in. A new
            // object is made on every call, and this mapper keeps no reference to it.
            return new ActivityChatRoom2BindingImpl(component, view);
          }
          // The message appends the tag through its toString, so a non-String tag that failed the
          // check above is still reported by value.
          throw new IllegalArgumentException("The tag for activity_chat_room2 is invalid. Received: " + tag);
        }
        // Local id 2. String.equals is case-sensitive, so "layout/Activity_dark_theme_setting_0"
        // does not match and falls through to the throw.
        case  LAYOUT_ACTIVITYDARKTHEMESETTING: {
          if ("layout/activity_dark_theme_setting_0".equals(tag)) {
            return new ActivityDarkThemeSettingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_dark_theme_setting is invalid. Received: " + tag);
        }
        // Local id 3. Trailing whitespace in the tag, as in "layout/activity_delete_account_0 ",
        // makes equals false and the case throws.
        case  LAYOUT_ACTIVITYDELETEACCOUNT: {
          if ("layout/activity_delete_account_0".equals(tag)) {
            return new ActivityDeleteAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_delete_account is invalid. Received: " + tag);
        }
        // Local id 4. Only the activity's tag matches;
        // "layout/item_find_people_nearby_show_info_0" belongs to local id 47 and throws here.
        case  LAYOUT_ACTIVITYFINDPEOPLENEARBY: {
          if ("layout/activity_find_people_nearby_0".equals(tag)) {
            return new ActivityFindPeopleNearbyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_find_people_nearby is invalid. Received: " + tag);
        }
        // Local id 5. The group chat room layout has its own case and tag, separate from local id
        // 1 even though the names differ by one word.
        case  LAYOUT_ACTIVITYGROUPCHATROOM2: {
          if ("layout/activity_group_chat_room2_0".equals(tag)) {
            return new ActivityGroupChatRoom2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_group_chat_room2 is invalid. Received: " + tag);
        }
        // Local id 6. Passing this layout id with a view inflated from another layout throws, and
        // the message quotes that other layout's tag.
        case  LAYOUT_ACTIVITYKANBANCALENDAR: {
          if ("layout/activity_kanban_calendar_0".equals(tag)) {
            return new ActivityKanbanCalendarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_kanban_calendar is invalid. Received: " + tag);
        }
        // Local id 7. "layout/item_official_account_0" is the item layout's tag (local id 54), so
        // it throws here.
        case  LAYOUT_ACTIVITYOFFICIALACCOUNT: {
          if ("layout/activity_official_account_0".equals(tag)) {
            return new ActivityOfficialAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_official_account is invalid. Received: " + tag);
        }
        // Local id 8. The activity's tag differs from "layout/fragment_pay_history_tab_0" (35) and
        // "layout/item_pay_history_0" (60), and each is checked only in its own case.
        case  LAYOUT_ACTIVITYPAYHISTORY: {
          if ("layout/activity_pay_history_0".equals(tag)) {
            return new ActivityPayHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_history is invalid. Received: " + tag);
        }
        // Local id 9. The binding is built from the caller's component and view, with no check
        // beyond the tag.
        case  LAYOUT_ACTIVITYPAYLOGIN: {
          if ("layout/activity_pay_login_0".equals(tag)) {
            return new ActivityPayLoginBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_login is invalid. Received: " + tag);
        }
        // Local id 10. Only "layout/activity_pay_receive_0" is accepted, so the same name with a
        // suffix other than _0 throws.
        case  LAYOUT_ACTIVITYPAYRECEIVE: {
          if ("layout/activity_pay_receive_0".equals(tag)) {
            return new ActivityPayReceiveBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_receive is invalid. Received: " + tag);
        }
        // Local id 11. Matching is on the whole string, so a tag that merely starts with
        // "layout/activity_pay_token_detail_0" is rejected.
        case  LAYOUT_ACTIVITYPAYTOKENDETAIL: {
          if ("layout/activity_pay_token_detail_0".equals(tag)) {
            return new ActivityPayTokenDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_token_detail is invalid. Received: " + tag);
        }
        // Local id 12. A second call with the same view builds a second, separate binding object;
        // nothing is cached here.
        case  LAYOUT_ACTIVITYPAYTRANSACTIONDETAIL: {
          if ("layout/activity_pay_transaction_detail_0".equals(tag)) {
            return new ActivityPayTransactionDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_transaction_detail is invalid. Received: " + tag);
        }
        // Local id 13. "layout/activity_pay_transfer_confirm_0" shares this prefix but is rejected
        // here, because it matches only local id 14.
        case  LAYOUT_ACTIVITYPAYTRANSFER: {
          if ("layout/activity_pay_transfer_0".equals(tag)) {
            return new ActivityPayTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_transfer is invalid. Received: " + tag);
        }
        // Local id 14. This case is reached through R.layout.activity_pay_transfer_confirm alone,
        // never through the shorter activity_pay_transfer id.
        case  LAYOUT_ACTIVITYPAYTRANSFERCONFIRM: {
          if ("layout/activity_pay_transfer_confirm_0".equals(tag)) {
            return new ActivityPayTransferConfirmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_transfer_confirm is invalid. Received: " + tag);
        }
        // Local id 15. An untagged root never reaches this case, because the null check above
        // throws first.
        case  LAYOUT_ACTIVITYPAYWALLET: {
          if ("layout/activity_pay_wallet_0".equals(tag)) {
            return new ActivityPayWalletBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_pay_wallet is invalid. Received: " + tag);
        }
        // Local id 16. The item layout item_schedule_message_detail is local id 92, with its own
        // tag.
        case  LAYOUT_ACTIVITYSCHEDULEMESSAGEDETAIL: {
          if ("layout/activity_schedule_message_detail_0".equals(tag)) {
            return new ActivityScheduleMessageDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_schedule_message_detail is invalid. Received: " + tag);
        }
        // Local id 17. A root tagged "layout/activity_schedule_page_0" yields
        // ActivitySchedulePageBindingImpl; any other tag throws.
        case  LAYOUT_ACTIVITYSCHEDULEPAGE: {
          if ("layout/activity_schedule_page_0".equals(tag)) {
            return new ActivitySchedulePageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_schedule_page is invalid. Received: " + tag);
        }
        // Local id 18. This is the activity counterpart of local id 98
        // (item_schedule_topic_detail); the item's tag throws here.
        case  LAYOUT_ACTIVITYSCHEDULETOPICDETAIL: {
          if ("layout/activity_schedule_topic_detail_0".equals(tag)) {
            return new ActivityScheduleTopicDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_schedule_topic_detail is invalid. Received: " + tag);
        }
        // Local id 19. The fragment with the same suffix, fragment_verify_auth_code, is local id
        // 40, and its tag throws here.
        case  LAYOUT_ACTIVITYVERIFYAUTHCODE: {
          if ("layout/activity_verify_auth_code_0".equals(tag)) {
            return new ActivityVerifyAuthCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_verify_auth_code is invalid. Received: " + tag);
        }
        // Local id 20. The tag must carry the layout name character for character as it appears in
        // R.layout, activity_wallet_settigs, or the case throws.
        case  LAYOUT_ACTIVITYWALLETSETTIGS: {
          if ("layout/activity_wallet_settigs_0".equals(tag)) {
            return new ActivityWalletSettigsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_wallet_settigs is invalid. Received: " + tag);
        }
        // Local id 21. "layout/at_function_frame_0" is the only tag accepted.
        case  LAYOUT_ATFUNCTIONFRAME: {
          if ("layout/at_function_frame_0".equals(tag)) {
            return new AtFunctionFrameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for at_function_frame is invalid. Received: " + tag);
        }
        // Local id 22. getLayoutId maps the same tag back to R.layout.bot_menu_layout, which this
        // lookup turns into 22 again, closing the round trip.
        case  LAYOUT_BOTMENULAYOUT: {
          if ("layout/bot_menu_layout_0".equals(tag)) {
            return new BotMenuLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for bot_menu_layout is invalid. Received: " + tag);
        }
        // Local id 23. A tag that passes the null check but names no layout, such as "x", still
        // throws here.
        case  LAYOUT_CALLFEATURELAYOUT: {
          if ("layout/call_feature_layout_0".equals(tag)) {
            return new CallFeatureLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for call_feature_layout is invalid. Received: " + tag);
        }
        // Local id 24. chat_function_frame is distinct from at_function_frame (21) and
        // main_function_frame (119) despite the shared ending.
        case  LAYOUT_CHATFUNCTIONFRAME: {
          if ("layout/chat_function_frame_0".equals(tag)) {
            return new ChatFunctionFrameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_function_frame is invalid. Received: " + tag);
        }
        // Local id 25. Layouts named chat_room_... and chatroom_... are separate resources, with
        // separate cases and tags.
        case  LAYOUT_CHATROOMAPPBAR: {
          if ("layout/chat_room_appbar_0".equals(tag)) {
            return new ChatRoomAppbarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_room_appbar is invalid. Received: " + tag);
        }
        // Local id 26. "layout/chat_room_list_message_layout_0" yields
        // ChatRoomListMessageLayoutBindingImpl.
        case  LAYOUT_CHATROOMLISTMESSAGELAYOUT: {
          if ("layout/chat_room_list_message_layout_0".equals(tag)) {
            return new ChatRoomListMessageLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chat_room_list_message_layout is invalid. Received: " + tag);
        }
        // Local id 27. The tag spells chatroom without an underscore, so
        // "layout/chat_room_bottom_layout_0" throws here.
        case  LAYOUT_CHATROOMBOTTOMLAYOUT: {
          if ("layout/chatroom_bottom_layout_0".equals(tag)) {
            return new ChatroomBottomLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chatroom_bottom_layout is invalid. Received: " + tag);
        }
        // Local id 28. This case is reached only for R.layout.chatroom_feature_bar, not for
        // more_chatroom_feature (120).
        case  LAYOUT_CHATROOMFEATUREBAR: {
          if ("layout/chatroom_feature_bar_0".equals(tag)) {
            return new ChatroomFeatureBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chatroom_feature_bar is invalid. Received: " + tag);
        }
        // Local id 29. A wrong tag throws IllegalArgumentException rather than the plain
        // RuntimeException used for a missing tag, so a catch of IllegalArgumentException sees
        // only wrong tags.
        case  LAYOUT_CHATROOMSPEAKERLAYOUT: {
          if ("layout/chatroom_speaker_layout_0".equals(tag)) {
            return new ChatroomSpeakerLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for chatroom_speaker_layout is invalid. Received: " + tag);
        }
        // Local id 30. The one-, three- and two-option dialogs (30, 31, 32) each need their own
        // tag.
        case  LAYOUT_DIALOGNEWSTYLEONEOPTION: {
          if ("layout/dialog_new_style_one_option_0".equals(tag)) {
            return new DialogNewStyleOneOptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_new_style_one_option is invalid. Received: " + tag);
        }
        // Local id 31, the three-option dialog. A two-option tag passed with this layout id
        // throws.
        case  LAYOUT_DIALOGNEWSTYLETHREEOPTION: {
          if ("layout/dialog_new_style_three_option_0".equals(tag)) {
            return new DialogNewStyleThreeOptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_new_style_three_option is invalid. Received: " + tag);
        }
        // Local id 32. Numbering follows the constants, not the option count, so two options is 32
        // and three is 31.
        case  LAYOUT_DIALOGNEWSTYLETWOOPTION: {
          if ("layout/dialog_new_style_two_option_0".equals(tag)) {
            return new DialogNewStyleTwoOptionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_new_style_two_option is invalid. Received: " + tag);
        }
        // Local id 33. "layout/fragment_backup_code_0" yields FragmentBackupCodeBindingImpl.
        case  LAYOUT_FRAGMENTBACKUPCODE: {
          if ("layout/fragment_backup_code_0".equals(tag)) {
            return new FragmentBackupCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_backup_code is invalid. Received: " + tag);
        }
        // Local id 34. On a mismatch the message names check_security_settings and quotes the
        // received tag.
        case  LAYOUT_FRAGMENTCHECKSECURITYSETTINGS: {
          if ("layout/fragment_check_security_settings_0".equals(tag)) {
            return new FragmentCheckSecuritySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_check_security_settings is invalid. Received: " + tag);
        }
        // Local id 35. The fragment tag differs from the activity's pay history tag (8) in both
        // its prefix and the _tab part.
        case  LAYOUT_FRAGMENTPAYHISTORYTAB: {
          if ("layout/fragment_pay_history_tab_0".equals(tag)) {
            return new FragmentPayHistoryTabBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_pay_history_tab is invalid. Received: " + tag);
        }
        // Local id 36. fragment_schedule_sent and fragment_schedule_un_send (37) are separate
        // cases.
        case  LAYOUT_FRAGMENTSCHEDULESENT: {
          if ("layout/fragment_schedule_sent_0".equals(tag)) {
            return new FragmentScheduleSentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_schedule_sent is invalid. Received: " + tag);
        }
        // Local id 37. The tag keeps the layout name as it stands:
        // "layout/fragment_schedule_un_send_0".
        case  LAYOUT_FRAGMENTSCHEDULEUNSEND: {
          if ("layout/fragment_schedule_un_send_0".equals(tag)) {
            return new FragmentScheduleUnSendBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_schedule_un_send is invalid. Received: " + tag);
        }
        // Local id 38. fragment_two_factor_auth sits next to the hint fragment at 39 but accepts
        // only its own tag.
        case  LAYOUT_FRAGMENTTWOFACTORAUTH: {
          if ("layout/fragment_two_factor_auth_0".equals(tag)) {
            return new FragmentTwoFactorAuthBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_two_factor_auth is invalid. Received: " + tag);
        }
        // Local id 39. "layout/fragment_two_factor_hint_0" is accepted; the auth fragment's tag is
        // not.
        case  LAYOUT_FRAGMENTTWOFACTORHINT: {
          if ("layout/fragment_two_factor_hint_0".equals(tag)) {
            return new FragmentTwoFactorHintBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_two_factor_hint is invalid. Received: " + tag);
        }
        // Local id 40. The activity tag "layout/activity_verify_auth_code_0" (19) throws here.
        case  LAYOUT_FRAGMENTVERIFYAUTHCODE: {
          if ("layout/fragment_verify_auth_code_0".equals(tag)) {
            return new FragmentVerifyAuthCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_verify_auth_code is invalid. Received: " + tag);
        }
        // Local id 41. fragment_wallet_policy accepts only "layout/fragment_wallet_policy_0".
        case  LAYOUT_FRAGMENTWALLETPOLICY: {
          if ("layout/fragment_wallet_policy_0".equals(tag)) {
            return new FragmentWalletPolicyBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_wallet_policy is invalid. Received: " + tag);
        }
        // Local id 42. fragment_wallet_settings is a different resource from
        // activity_wallet_settigs (20), and the two tags are not interchangeable.
        case  LAYOUT_FRAGMENTWALLETSETTINGS: {
          if ("layout/fragment_wallet_settings_0".equals(tag)) {
            return new FragmentWalletSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_wallet_settings is invalid. Received: " + tag);
        }
        // Local id 43. This is the last of the fragment_ cases before the frame and item layouts.
        case  LAYOUT_FRAGMENTWALLETTUTORIAL: {
          if ("layout/fragment_wallet_tutorial_0".equals(tag)) {
            return new FragmentWalletTutorialBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_wallet_tutorial is invalid. Received: " + tag);
        }
        // Local id 44. The frame_quote_layout binding is built only when the tag names this
        // layout.
        case  LAYOUT_FRAMEQUOTELAYOUT: {
          if ("layout/frame_quote_layout_0".equals(tag)) {
            return new FrameQuoteLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for frame_quote_layout is invalid. Received: " + tag);
        }
        // Local id 45. "layout/item_board_card_calendar_section_0" starts the same way but belongs
        // to 46, so it throws here.
        case  LAYOUT_ITEMBOARDCARDCALENDAR: {
          if ("layout/item_board_card_calendar_0".equals(tag)) {
            return new ItemBoardCardCalendarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_board_card_calendar is invalid. Received: " + tag);
        }
        // Local id 46. This case is reached only via R.layout.item_board_card_calendar_section.
        case  LAYOUT_ITEMBOARDCARDCALENDARSECTION: {
          if ("layout/item_board_card_calendar_section_0".equals(tag)) {
            return new ItemBoardCardCalendarSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_board_card_calendar_section is invalid. Received: " + tag);
        }
        // Local id 47. The item tag is accepted here, not the activity's tag (4).
        case  LAYOUT_ITEMFINDPEOPLENEARBYSHOWINFO: {
          if ("layout/item_find_people_nearby_show_info_0".equals(tag)) {
            return new ItemFindPeopleNearbyShowInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_find_people_nearby_show_info is invalid. Received: " + tag);
        }
        // Local id 48. item_group_member_folder is one of three folder items, with 73 and 74.
        case  LAYOUT_ITEMGROUPMEMBERFOLDER: {
          if ("layout/item_group_member_folder_0".equals(tag)) {
            return new ItemGroupMemberFolderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_group_member_folder is invalid. Received: " + tag);
        }
        // Local id 49. "layout/item_is_typing_0" yields ItemIsTypingBindingImpl.
        case  LAYOUT_ITEMISTYPING: {
          if ("layout/item_is_typing_0".equals(tag)) {
            return new ItemIsTypingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_is_typing is invalid. Received: " + tag);
        }
        // Local id 50. The kanban calendar empty layout has its own tag and binding class.
        case  LAYOUT_ITEMKANBANCALENDAREMPTYLAYOUT: {
          if ("layout/item_kanban_calendar_empty_layout_0".equals(tag)) {
            return new ItemKanbanCalendarEmptyLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_calendar_empty_layout is invalid. Received: " + tag);
        }
        // Local id 51. item_kanban_card_calendar has two section layouts, at 52 and 53.
        case  LAYOUT_ITEMKANBANCARDCALENDAR: {
          if ("layout/item_kanban_card_calendar_0".equals(tag)) {
            return new ItemKanbanCardCalendarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_card_calendar is invalid. Received: " + tag);
        }
        // Local id 52. The tag is "layout/item_kanban_card_calendar_duedate_section_0", with
        // duedate written as one word.
        case  LAYOUT_ITEMKANBANCARDCALENDARDUEDATESECTION: {
          if ("layout/item_kanban_card_calendar_duedate_section_0".equals(tag)) {
            return new ItemKanbanCardCalendarDuedateSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_card_calendar_duedate_section is invalid. Received: " + tag);
        }
        // Local id 53. The title section's tag throws in case 52, and the due-date section's tag
        // throws here.
        case  LAYOUT_ITEMKANBANCARDCALENDARTITLESECTION: {
          if ("layout/item_kanban_card_calendar_title_section_0".equals(tag)) {
            return new ItemKanbanCardCalendarTitleSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_kanban_card_calendar_title_section is invalid. Received: " + tag);
        }
        // Local id 54. The section variant's tag (55) is rejected here.
        case  LAYOUT_ITEMOFFICIALACCOUNT: {
          if ("layout/item_official_account_0".equals(tag)) {
            return new ItemOfficialAccountBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_official_account is invalid. Received: " + tag);
        }
        // Local id 55. "layout/item_official_account_section_0" yields
        // ItemOfficialAccountSectionBindingImpl.
        case  LAYOUT_ITEMOFFICIALACCOUNTSECTION: {
          if ("layout/item_official_account_section_0".equals(tag)) {
            return new ItemOfficialAccountSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_official_account_section is invalid. Received: " + tag);
        }
        // Local id 56. item_official_data is paired with its section layout at 57.
        case  LAYOUT_ITEMOFFICIALDATA: {
          if ("layout/item_official_data_0".equals(tag)) {
            return new ItemOfficialDataBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_official_data is invalid. Received: " + tag);
        }
        // Local id 57. This case is reached only via R.layout.item_official_data_section.
        case  LAYOUT_ITEMOFFICIALDATASECTION: {
          if ("layout/item_official_data_section_0".equals(tag)) {
            return new ItemOfficialDataSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_official_data_section is invalid. Received: " + tag);
        }
        // Local id 58. This is the first of fourteen item_pay_ layouts, numbered 58 to 71.
        case  LAYOUT_ITEMPAYACTIONS: {
          if ("layout/item_pay_actions_0".equals(tag)) {
            return new ItemPayActionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_actions is invalid. Received: " + tag);
        }
        // Local id 59. "layout/item_pay_assets_list_0" is the only accepted tag.
        case  LAYOUT_ITEMPAYASSETSLIST: {
          if ("layout/item_pay_assets_list_0".equals(tag)) {
            return new ItemPayAssetsListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_assets_list is invalid. Received: " + tag);
        }
        // Local id 60. The item's tag differs from the activity (8) and fragment tab (35) tags.
        case  LAYOUT_ITEMPAYHISTORY: {
          if ("layout/item_pay_history_0".equals(tag)) {
            return new ItemPayHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_history is invalid. Received: " + tag);
        }
        // Local id 61. Token assets and total assets (62) are separate cases.
        case  LAYOUT_ITEMPAYTOKENASSETS: {
          if ("layout/item_pay_token_assets_0".equals(tag)) {
            return new ItemPayTokenAssetsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_token_assets is invalid. Received: " + tag);
        }
        // Local id 62. A token assets tag passed with this layout id throws.
        case  LAYOUT_ITEMPAYTOTALASSETS: {
          if ("layout/item_pay_total_assets_0".equals(tag)) {
            return new ItemPayTotalAssetsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_total_assets is invalid. Received: " + tag);
        }
        // Local id 63. item_pay_transfer_amount_info is the first of eight item_pay_transfer_
        // layouts, numbered 63 to 70.
        case  LAYOUT_ITEMPAYTRANSFERAMOUNTINFO: {
          if ("layout/item_pay_transfer_amount_info_0".equals(tag)) {
            return new ItemPayTransferAmountInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_amount_info is invalid. Received: " + tag);
        }
        // Local id 64. The only accepted tag is "layout/item_pay_transfer_balance_info_0".
        case  LAYOUT_ITEMPAYTRANSFERBALANCEINFO: {
          if ("layout/item_pay_transfer_balance_info_0".equals(tag)) {
            return new ItemPayTransferBalanceInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_balance_info is invalid. Received: " + tag);
        }
        // Local id 65. This is the first of four confirm items, numbered 65 to 68.
        case  LAYOUT_ITEMPAYTRANSFERCONFIRMBOTTOM: {
          if ("layout/item_pay_transfer_confirm_bottom_0".equals(tag)) {
            return new ItemPayTransferConfirmBottomBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_confirm_bottom is invalid. Received: " + tag);
        }
        // Local id 66. "layout/item_pay_transfer_confirm_info_0" yields
        // ItemPayTransferConfirmInfoBindingImpl.
        case  LAYOUT_ITEMPAYTRANSFERCONFIRMINFO: {
          if ("layout/item_pay_transfer_confirm_info_0".equals(tag)) {
            return new ItemPayTransferConfirmInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_confirm_info is invalid. Received: " + tag);
        }
        // Local id 67. The overview item's binding is created only on its exact tag.
        case  LAYOUT_ITEMPAYTRANSFERCONFIRMOVERVIEW: {
          if ("layout/item_pay_transfer_confirm_overview_0".equals(tag)) {
            return new ItemPayTransferConfirmOverviewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_confirm_overview is invalid. Received: " + tag);
        }
        // Local id 68. This is the last of the confirm items; its tag differs from the others only
        // after "confirm_".
        case  LAYOUT_ITEMPAYTRANSFERCONFIRMTRANSACTION: {
          if ("layout/item_pay_transfer_confirm_transaction_0".equals(tag)) {
            return new ItemPayTransferConfirmTransactionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_confirm_transaction is invalid. Received: " + tag);
        }
        // Local id 69. item_pay_transfer_contact_info accepts only its own tag.
        case  LAYOUT_ITEMPAYTRANSFERCONTACTINFO: {
          if ("layout/item_pay_transfer_contact_info_0".equals(tag)) {
            return new ItemPayTransferContactInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_contact_info is invalid. Received: " + tag);
        }
        // Local id 70. The outside info item is the last of the item_pay_transfer_ group.
        case  LAYOUT_ITEMPAYTRANSFEROUTSIDEINFO: {
          if ("layout/item_pay_transfer_outside_info_0".equals(tag)) {
            return new ItemPayTransferOutsideInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_transfer_outside_info is invalid. Received: " + tag);
        }
        // Local id 71. "layout/item_pay_unit_list_0" yields ItemPayUnitListBindingImpl.
        case  LAYOUT_ITEMPAYUNITLIST: {
          if ("layout/item_pay_unit_list_0".equals(tag)) {
            return new ItemPayUnitListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pay_unit_list is invalid. Received: " + tag);
        }
        // Local id 72. The tag "layout/item_people_chat_0" is also the key that getLayoutId maps
        // back to R.layout.item_people_chat.
        case  LAYOUT_ITEMPEOPLECHAT: {
          if ("layout/item_people_chat_0".equals(tag)) {
            return new ItemPeopleChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_people_chat is invalid. Received: " + tag);
        }
        // Local id 73. The pin and post message folders (74) differ by one word in their tags.
        case  LAYOUT_ITEMPINMESSAGEFOLDER: {
          if ("layout/item_pin_message_folder_0".equals(tag)) {
            return new ItemPinMessageFolderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_pin_message_folder is invalid. Received: " + tag);
        }
        // Local id 74. A pin folder tag passed with this layout id throws.
        case  LAYOUT_ITEMPOSTMESSAGEFOLDER: {
          if ("layout/item_post_message_folder_0".equals(tag)) {
            return new ItemPostMessageFolderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_post_message_folder is invalid. Received: " + tag);
        }
        // Local id 75. "layout/item_reminder_card_content_0" shares the prefix but belongs to 76,
        // so it throws here.
        case  LAYOUT_ITEMREMINDERCARD: {
          if ("layout/item_reminder_card_0".equals(tag)) {
            return new ItemReminderCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_card is invalid. Received: " + tag);
        }
        // Local id 76. This case is reached through R.layout.item_reminder_card_content only.
        case  LAYOUT_ITEMREMINDERCARDCONTENT: {
          if ("layout/item_reminder_card_content_0".equals(tag)) {
            return new ItemReminderCardContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_card_content is invalid. Received: " + tag);
        }
        // Local id 77. item_reminder_contact_content is the first of the reminder content kinds.
        case  LAYOUT_ITEMREMINDERCONTACTCONTENT: {
          if ("layout/item_reminder_contact_content_0".equals(tag)) {
            return new ItemReminderContactContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_contact_content is invalid. Received: " + tag);
        }
        // Local id 78. The endtime section item accepts only
        // "layout/item_reminder_endtime_section_0".
        case  LAYOUT_ITEMREMINDERENDTIMESECTION: {
          if ("layout/item_reminder_endtime_section_0".equals(tag)) {
            return new ItemReminderEndtimeSectionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_endtime_section is invalid. Received: " + tag);
        }
        // Local id 79. The reminder file content item has its own tag and binding class.
        case  LAYOUT_ITEMREMINDERFILECONTENT: {
          if ("layout/item_reminder_file_content_0".equals(tag)) {
            return new ItemReminderFileContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_file_content is invalid. Received: " + tag);
        }
        // Local id 80. item_reminder_image_card is distinct from item_reminder_image_content (81).
        case  LAYOUT_ITEMREMINDERIMAGECARD: {
          if ("layout/item_reminder_image_card_0".equals(tag)) {
            return new ItemReminderImageCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_image_card is invalid. Received: " + tag);
        }
        // Local id 81. An image card tag (80) throws here.
        case  LAYOUT_ITEMREMINDERIMAGECONTENT: {
          if ("layout/item_reminder_image_content_0".equals(tag)) {
            return new ItemReminderImageContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_image_content is invalid. Received: " + tag);
        }
        // Local id 82. The tag is "layout/item_reminder_msg_content_0", with msg as written.
        case  LAYOUT_ITEMREMINDERMSGCONTENT: {
          if ("layout/item_reminder_msg_content_0".equals(tag)) {
            return new ItemReminderMsgContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_msg_content is invalid. Received: " + tag);
        }
        // Local id 83. The reminder video content item accepts only its own tag.
        case  LAYOUT_ITEMREMINDERVIDEOCONTENT: {
          if ("layout/item_reminder_video_content_0".equals(tag)) {
            return new ItemReminderVideoContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_video_content is invalid. Received: " + tag);
        }
        // Local id 84. Voice content is the last reminder item.
        case  LAYOUT_ITEMREMINDERVOICECONTENT: {
          if ("layout/item_reminder_voice_content_0".equals(tag)) {
            return new ItemReminderVoiceContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_reminder_voice_content is invalid. Received: " + tag);
        }
        // Local id 85. item_schedule_card is the first of the item_schedule_ cases, which run to
        // 102.
        case  LAYOUT_ITEMSCHEDULECARD: {
          if ("layout/item_schedule_card_0".equals(tag)) {
            return new ItemScheduleCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_card is invalid. Received: " + tag);
        }
        // Local id 86. "layout/item_schedule_file_content_card_0" extends this tag and belongs to
        // 87, so it throws here.
        case  LAYOUT_ITEMSCHEDULEFILECONTENT: {
          if ("layout/item_schedule_file_content_0".equals(tag)) {
            return new ItemScheduleFileContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_file_content is invalid. Received: " + tag);
        }
        // Local id 87. Each content kind from file to voice has a plain variant and a _card
        // variant, each with its own case.
        case  LAYOUT_ITEMSCHEDULEFILECONTENTCARD: {
          if ("layout/item_schedule_file_content_card_0".equals(tag)) {
            return new ItemScheduleFileContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_file_content_card is invalid. Received: " + tag);
        }
        // Local id 88. Gif content, plain variant; the _card tag (89) throws here.
        case  LAYOUT_ITEMSCHEDULEGIFCONTENT: {
          if ("layout/item_schedule_gif_content_0".equals(tag)) {
            return new ItemScheduleGifContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_gif_content is invalid. Received: " + tag);
        }
        // Local id 89. Gif content card; a plain gif tag passed here throws.
        case  LAYOUT_ITEMSCHEDULEGIFCONTENTCARD: {
          if ("layout/item_schedule_gif_content_card_0".equals(tag)) {
            return new ItemScheduleGifContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_gif_content_card is invalid. Received: " + tag);
        }
        // Local id 90. Image content, plain variant.
        case  LAYOUT_ITEMSCHEDULEIMAGECONTENT: {
          if ("layout/item_schedule_image_content_0".equals(tag)) {
            return new ItemScheduleImageContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_image_content is invalid. Received: " + tag);
        }
        // Local id 91. Image content card; it is reached only via its own R.layout id.
        case  LAYOUT_ITEMSCHEDULEIMAGECONTENTCARD: {
          if ("layout/item_schedule_image_content_card_0".equals(tag)) {
            return new ItemScheduleImageContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_image_content_card is invalid. Received: " + tag);
        }
        // Local id 92. This item layout is distinct from the activity with a similar name (16).
        case  LAYOUT_ITEMSCHEDULEMESSAGEDETAIL: {
          if ("layout/item_schedule_message_detail_0".equals(tag)) {
            return new ItemScheduleMessageDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_message_detail is invalid. Received: " + tag);
        }
        // Local id 93. Msg content, plain variant.
        case  LAYOUT_ITEMSCHEDULEMSGCONTENT: {
          if ("layout/item_schedule_msg_content_0".equals(tag)) {
            return new ItemScheduleMsgContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_msg_content is invalid. Received: " + tag);
        }
        // Local id 94. Msg content card.
        case  LAYOUT_ITEMSCHEDULEMSGCONTENTCARD: {
          if ("layout/item_schedule_msg_content_card_0".equals(tag)) {
            return new ItemScheduleMsgContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_msg_content_card is invalid. Received: " + tag);
        }
        // Local id 95. "layout/item_schedule_prompt_0" yields ItemSchedulePromptBindingImpl.
        case  LAYOUT_ITEMSCHEDULEPROMPT: {
          if ("layout/item_schedule_prompt_0".equals(tag)) {
            return new ItemSchedulePromptBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_prompt is invalid. Received: " + tag);
        }
        // Local id 96. Sticker content, plain variant.
        case  LAYOUT_ITEMSCHEDULESTICKERCONTENT: {
          if ("layout/item_schedule_sticker_content_0".equals(tag)) {
            return new ItemScheduleStickerContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_sticker_content is invalid. Received: " + tag);
        }
        // Local id 97. Sticker content card.
        case  LAYOUT_ITEMSCHEDULESTICKERCONTENTCARD: {
          if ("layout/item_schedule_sticker_content_card_0".equals(tag)) {
            return new ItemScheduleStickerContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_sticker_content_card is invalid. Received: " + tag);
        }
        // Local id 98. This is the item counterpart of the activity at 18; the activity's tag
        // throws here.
        case  LAYOUT_ITEMSCHEDULETOPICDETAIL: {
          if ("layout/item_schedule_topic_detail_0".equals(tag)) {
            return new ItemScheduleTopicDetailBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_topic_detail is invalid. Received: " + tag);
        }
        // Local id 99. Video content, plain variant.
        case  LAYOUT_ITEMSCHEDULEVIDEOCONTENT: {
          if ("layout/item_schedule_video_content_0".equals(tag)) {
            return new ItemScheduleVideoContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_video_content is invalid. Received: " + tag);
        }
        // Local id 100. Video content card.
        case  LAYOUT_ITEMSCHEDULEVIDEOCONTENTCARD: {
          if ("layout/item_schedule_video_content_card_0".equals(tag)) {
            return new ItemScheduleVideoContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_video_content_card is invalid. Received: " + tag);
        }
        // Local id 101. Voice content, plain variant.
        case  LAYOUT_ITEMSCHEDULEVOICECONTENT: {
          if ("layout/item_schedule_voice_content_0".equals(tag)) {
            return new ItemScheduleVoiceContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_voice_content is invalid. Received: " + tag);
        }
        // Local id 102. Voice content card, the last of the item_schedule_ cases.
        case  LAYOUT_ITEMSCHEDULEVOICECONTENTCARD: {
          if ("layout/item_schedule_voice_content_card_0".equals(tag)) {
            return new ItemScheduleVoiceContentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_schedule_voice_content_card is invalid. Received: " + tag);
        }
        // Local id 103. "layout/item_scroll_to_bottom_0" yields ItemScrollToBottomBindingImpl.
        case  LAYOUT_ITEMSCROLLTOBOTTOM: {
          if ("layout/item_scroll_to_bottom_0".equals(tag)) {
            return new ItemScrollToBottomBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_scroll_to_bottom is invalid. Received: " + tag);
        }
        // Local id 104. This is the first of three item_search_ cards, numbered 104 to 106.
        case  LAYOUT_ITEMSEARCHMEMBERCARD: {
          if ("layout/item_search_member_card_0".equals(tag)) {
            return new ItemSearchMemberCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_member_card is invalid. Received: " + tag);
        }
        // Local id 105. The search message card accepts only its own tag.
        case  LAYOUT_ITEMSEARCHMESSAGECARD: {
          if ("layout/item_search_message_card_0".equals(tag)) {
            return new ItemSearchMessageCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_message_card is invalid. Received: " + tag);
        }
        // Local id 106. The search section card is the last of the three search cards.
        case  LAYOUT_ITEMSEARCHSECTIONCARD: {
          if ("layout/item_search_section_card_0".equals(tag)) {
            return new ItemSearchSectionCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_section_card is invalid. Received: " + tag);
        }
        // Local id 107. item_social_card is distinct from item_social_like (108).
        case  LAYOUT_ITEMSOCIALCARD: {
          if ("layout/item_social_card_0".equals(tag)) {
            return new ItemSocialCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_social_card is invalid. Received: " + tag);
        }
        // Local id 108. A social card tag passed with this layout id throws.
        case  LAYOUT_ITEMSOCIALLIKE: {
          if ("layout/item_social_like_0".equals(tag)) {
            return new ItemSocialLikeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_social_like is invalid. Received: " + tag);
        }
        // Local id 109. item_summary_card is the first of ten item_summary_ cases, numbered 109 to
        // 118.
        case  LAYOUT_ITEMSUMMARYCARD: {
          if ("layout/item_summary_card_0".equals(tag)) {
            return new ItemSummaryCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_card is invalid. Received: " + tag);
        }
        // Local id 110. Summary contact content.
        case  LAYOUT_ITEMSUMMARYCONTACTCONTENT: {
          if ("layout/item_summary_contact_content_0".equals(tag)) {
            return new ItemSummaryContactContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_contact_content is invalid. Received: " + tag);
        }
        // Local id 111. Summary file content.
        case  LAYOUT_ITEMSUMMARYFILECONTENT: {
          if ("layout/item_summary_file_content_0".equals(tag)) {
            return new ItemSummaryFileContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_file_content is invalid. Received: " + tag);
        }
        // Local id 112. Summary gif content.
        case  LAYOUT_ITEMSUMMARYGIFCONTENT: {
          if ("layout/item_summary_gif_content_0".equals(tag)) {
            return new ItemSummaryGifContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_gif_content is invalid. Received: " + tag);
        }
        // Local id 113. Summary image content.
        case  LAYOUT_ITEMSUMMARYIMAGECONTENT: {
          if ("layout/item_summary_image_content_0".equals(tag)) {
            return new ItemSummaryImageContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_image_content is invalid. Received: " + tag);
        }
        // Local id 114. Summary msg content.
        case  LAYOUT_ITEMSUMMARYMSGCONTENT: {
          if ("layout/item_summary_msg_content_0".equals(tag)) {
            return new ItemSummaryMsgContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_msg_content is invalid. Received: " + tag);
        }
        // Local id 115. The tag is "layout/item_summary_no_exist_content_0", with the name as it
        // stands.
        case  LAYOUT_ITEMSUMMARYNOEXISTCONTENT: {
          if ("layout/item_summary_no_exist_content_0".equals(tag)) {
            return new ItemSummaryNoExistContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_no_exist_content is invalid. Received: " + tag);
        }
        // Local id 116. Summary sticker content.
        case  LAYOUT_ITEMSUMMARYSTICKERCONTENT: {
          if ("layout/item_summary_sticker_content_0".equals(tag)) {
            return new ItemSummaryStickerContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_sticker_content is invalid. Received: " + tag);
        }
        // Local id 117. Summary video content.
        case  LAYOUT_ITEMSUMMARYVIDEOCONTENT: {
          if ("layout/item_summary_video_content_0".equals(tag)) {
            return new ItemSummaryVideoContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_video_content is invalid. Received: " + tag);
        }
        // Local id 118. Summary voice content, the last of the summary items.
        case  LAYOUT_ITEMSUMMARYVOICECONTENT: {
          if ("layout/item_summary_voice_content_0".equals(tag)) {
            return new ItemSummaryVoiceContentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_summary_voice_content is invalid. Received: " + tag);
        }
        // Local id 119. main_function_frame is distinct from chat_function_frame (24) and
        // at_function_frame (21).
        case  LAYOUT_MAINFUNCTIONFRAME: {
          if ("layout/main_function_frame_0".equals(tag)) {
            return new MainFunctionFrameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for main_function_frame is invalid. Received: " + tag);
        }
        // Local id 120. more_chatroom_feature is separate from chatroom_feature_bar (28).
        case  LAYOUT_MORECHATROOMFEATURE: {
          if ("layout/more_chatroom_feature_0".equals(tag)) {
            return new MoreChatroomFeatureBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for more_chatroom_feature is invalid. Received: " + tag);
        }
        // Local id 121. "layout/network_unstable_layout_0" yields
        // NetworkUnstableLayoutBindingImpl.
        case  LAYOUT_NETWORKUNSTABLELAYOUT: {
          if ("layout/network_unstable_layout_0".equals(tag)) {
            return new NetworkUnstableLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for network_unstable_layout is invalid. Received: " + tag);
        }
        // Local id 122. pay_invalid_verification_layout accepts only its own tag.
        case  LAYOUT_PAYINVALIDVERIFICATIONLAYOUT: {
          if ("layout/pay_invalid_verification_layout_0".equals(tag)) {
            return new PayInvalidVerificationLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for pay_invalid_verification_layout is invalid. Received: " + tag);
        }
        // Local id 123. quick_chat_content_layout builds its binding only on an exact tag match.
        case  LAYOUT_QUICKCHATCONTENTLAYOUT: {
          if ("layout/quick_chat_content_layout_0".equals(tag)) {
            return new QuickChatContentLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for quick_chat_content_layout is invalid. Received: " + tag);
        }
        // Local id 124. Record animation and record voice (125) are separate cases.
        case  LAYOUT_RECORDANIMATIONLAYOUT: {
          if ("layout/record_animation_layout_0".equals(tag)) {
            return new RecordAnimationLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for record_animation_layout is invalid. Received: " + tag);
        }
        // Local id 125. A record animation tag passed with this layout id throws.
        case  LAYOUT_RECORDVOICELAYOUT: {
          if ("layout/record_voice_layout_0".equals(tag)) {
            return new RecordVoiceLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for record_voice_layout is invalid. Received: " + tag);
        }
        // Local id 126. reminder_fragment is named without the fragment_ prefix, so its tag starts
        // "layout/reminder_".
        case  LAYOUT_REMINDERFRAGMENT: {
          if ("layout/reminder_fragment_0".equals(tag)) {
            return new ReminderFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for reminder_fragment is invalid. Received: " + tag);
        }
        // Local id 127. schedule_fragment likewise has no fragment_ prefix in its tag.
        case  LAYOUT_SCHEDULEFRAGMENT: {
          if ("layout/schedule_fragment_0".equals(tag)) {
            return new ScheduleFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for schedule_fragment is invalid. Received: " + tag);
        }
        // Local id 128. The search result dialog is the first of three search_result_ layouts.
        case  LAYOUT_SEARCHRESULTDIALOG: {
          if ("layout/search_result_dialog_0".equals(tag)) {
            return new SearchResultDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for search_result_dialog is invalid. Received: " + tag);
        }
        // Local id 129. "layout/search_result_tab_fragment_0" differs by _tab and belongs to 130,
        // so it throws here.
        case  LAYOUT_SEARCHRESULTFRAGMENT: {
          if ("layout/search_result_fragment_0".equals(tag)) {
            return new SearchResultFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for search_result_fragment is invalid. Received: " + tag);
        }
        // Local id 130. This case is reached only via R.layout.search_result_tab_fragment.
        case  LAYOUT_SEARCHRESULTTABFRAGMENT: {
          if ("layout/search_result_tab_fragment_0".equals(tag)) {
            return new SearchResultTabFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for search_result_tab_fragment is invalid. Received: " + tag);
        }
        // Local id 131. social_fragment accepts only "layout/social_fragment_0".
        case  LAYOUT_SOCIALFRAGMENT: {
          if ("layout/social_fragment_0".equals(tag)) {
            return new SocialFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for social_fragment is invalid. Received: " + tag);
        }
        // Local id 132. sticker_suggestion_frame accepts only its own tag.
        case  LAYOUT_STICKERSUGGESTIONFRAME: {
          if ("layout/sticker_suggestion_frame_0".equals(tag)) {
            return new StickerSuggestionFrameBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for sticker_suggestion_frame is invalid. Received: " + tag);
        }
        // Local id 133. summary_fragment is separate from the item_summary_ cases.
        case  LAYOUT_SUMMARYFRAGMENT: {
          if ("layout/summary_fragment_0".equals(tag)) {
            return new SummaryFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for summary_fragment is invalid. Received: " + tag);
        }
        // Local id 134, the highest. A new layout needs its own case, since unmatched local ids
        // have no default branch.
        case  LAYOUT_WALLETRESETSUCCESSLAYOUT: {
          if ("layout/wallet_reset_success_layout_0".equals(tag)) {
            return new WalletResetSuccessLayoutBindingImpl(component, view);
          }
          // Like every other case, this one ends in a throw, so no case falls through into the
          // next.
          throw new IllegalArgumentException("The tag for wallet_reset_success_layout is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the lookup gave 0, since every case above ends in a return or a throw.
    return null;
  }

  /**
   * Variant taking several root views for one layout. It reads the tag of views[0] only and never
   * examines the other elements.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before the lookup, so the views[0] access below is never
    // out of bounds.
    if(views == null || views.length == 0) {
      return null;
    }
    // Uses the same table as the single-view method; an unknown id gives 0 and skips the tag read.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // With a known layout id, a null element at index 0 fails here at getTag.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No layout here has a <merge> root, so no case is listed and a known layout whose first
      // view has a tag still returns null. An untagged first view throws before this point.
      switch(localizedLayoutId) {
      }
    }
    // Returned for every input that does not throw above.
    return null;
  }

  /**
   * Maps a root tag string back to its R.layout id, the reverse of the tag check in getDataBinder.
   * For example, "layout/summary_fragment_0" gives R.layout.summary_fragment, which
   * INTERNAL_LAYOUT_ID_LOOKUP turns into local id 133. "layout/summary_fragment_1" or a bare
   * "summary_fragment" gives 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // Returning here avoids touching InnerLayoutIdLookup, so its static initialiser does not run
    // for a null tag.
    if (tag == null) {
      return 0;
    }
    // The first call to reach this line triggers InnerLayoutIdLookup's static initialiser, which
    // fills all 134 keys once.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxing a null Integer would throw NullPointerException, so a missing key becomes 0 before
    // conversion to int.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a variable id from BR to its field name, for example 3 to "viewModel" and 19 to
   * "summaryItemData". An id with no put, such as 18, 20 or a negative number, gives null, because
   * SparseArray.get returns null for absent keys.
   */
  @Override
  public String convertBrIdToString(int localId) {
    // The first call loads InnerBrLookup and runs its static block; later calls only read the
    // table.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a new one-element list on each call, holding a fresh mapper from the library's
   * baseAdapters package. The 1 passed to ArrayList only sizes the backing array for that single
   * entry.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class. Java initialises it, and so fills sKeys, only on first access, which happens
   * inside convertBrIdToString.
   */
  private static class InnerBrLookup {
    /**
     * Ids and names must stay identical to the fields in BR, which cover ids 0 to 19.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(20);

    static {
      // Keys here are ids and values are names, the opposite direction from InnerLayoutIdLookup,
      // whose keys are strings.
      sKeys.put(0, "_all");
      sKeys.put(1, "scheduleMessage");
      sKeys.put(2, "kanbanCardItem");
      // convertBrIdToString(3) returns this "viewModel" entry.
      sKeys.put(3, "viewModel");
      sKeys.put(4, "officialAccount");
      sKeys.put(5, "userProfile");
      sKeys.put(6, "reminderContentData");
      sKeys.put(7, "reminderData");
      sKeys.put(8, "reminderItemData");
      sKeys.put(9, "scheduleContentData");
      sKeys.put(10, "scheduleItemData");
      sKeys.put(11, "officialData");
      sKeys.put(12, "scheduleTopicData");
      sKeys.put(13, "searchResultBean");
      sKeys.put(14, "socialData");
      sKeys.put(15, "summaryContentData");
      sKeys.put(16, "officialSection");
      sKeys.put(17, "reminderItemBean");
      // The largest key is 19, one below the capacity of 20 passed above. SparseArray keeps keys
      // sorted, so the order of these puts does not affect get.
      sKeys.put(19, "summaryItemData");
    }
  }

  /**
   * Holder class for the tag-to-layout table, initialised only when getLayoutId first reads sKeys
   * with a non-null tag.
   */
  private static class InnerLayoutIdLookup {
    /**
     * With HashMap's default load factor of 0.75, an initial capacity of 134 becomes a table of
     * 256 buckets with a resize threshold of 192. The 134 puts below therefore fill it without
     * resizing.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(134);

    static {
      // Keys are the exact strings that getDataBinder compares view tags with, and values are the
      // R.layout ids. Changing a key here without changing the matching case string would make
      // getLayoutId and getDataBinder disagree about the same view.
      sKeys.put("layout/activity_chat_room2_0", R.layout.activity_chat_room2);
      sKeys.put("layout/activity_dark_theme_setting_0", R.layout.activity_dark_theme_setting);
      sKeys.put("layout/activity_delete_account_0", R.layout.activity_delete_account);
      sKeys.put("layout/activity_find_people_nearby_0", R.layout.activity_find_people_nearby);
      sKeys.put("layout/activity_group_chat_room2_0", R.layout.activity_group_chat_room2);
      sKeys.put("layout/activity_kanban_calendar_0", R.layout.activity_kanban_calendar);
      sKeys.put("layout/activity_official_account_0", R.layout.activity_official_account);
      sKeys.put("layout/activity_pay_history_0", R.layout.activity_pay_history);
      sKeys.put("layout/activity_pay_login_0", R.layout.activity_pay_login);
      sKeys.put("layout/activity_pay_receive_0", R.layout.activity_pay_receive);
      sKeys.put("layout/activity_pay_token_detail_0", R.layout.activity_pay_token_detail);
      sKeys.put("layout/activity_pay_transaction_detail_0", R.layout.activity_pay_transaction_detail);
      sKeys.put("layout/activity_pay_transfer_0", R.layout.activity_pay_transfer);
      sKeys.put("layout/activity_pay_transfer_confirm_0", R.layout.activity_pay_transfer_confirm);
      sKeys.put("layout/activity_pay_wallet_0", R.layout.activity_pay_wallet);
      sKeys.put("layout/activity_schedule_message_detail_0", R.layout.activity_schedule_message_detail);
      sKeys.put("layout/activity_schedule_page_0", R.layout.activity_schedule_page);
      sKeys.put("layout/activity_schedule_topic_detail_0", R.layout.activity_schedule_topic_detail);
      sKeys.put("layout/activity_verify_auth_code_0", R.layout.activity_verify_auth_code);
      sKeys.put("layout/activity_wallet_settigs_0", R.layout.activity_wallet_settigs);
      sKeys.put("layout/at_function_frame_0", R.layout.at_function_frame);
      sKeys.put("layout/bot_menu_layout_0", R.layout.bot_menu_layout);
      sKeys.put("layout/call_feature_layout_0", R.layout.call_feature_layout);
      sKeys.put("layout/chat_function_frame_0", R.layout.chat_function_frame);
      sKeys.put("layout/chat_room_appbar_0", R.layout.chat_room_appbar);
      sKeys.put("layout/chat_room_list_message_layout_0", R.layout.chat_room_list_message_layout);
      sKeys.put("layout/chatroom_bottom_layout_0", R.layout.chatroom_bottom_layout);
      sKeys.put("layout/chatroom_feature_bar_0", R.layout.chatroom_feature_bar);
      sKeys.put("layout/chatroom_speaker_layout_0", R.layout.chatroom_speaker_layout);
      sKeys.put("layout/dialog_new_style_one_option_0", R.layout.dialog_new_style_one_option);
      sKeys.put("layout/dialog_new_style_three_option_0", R.layout.dialog_new_style_three_option);
      sKeys.put("layout/dialog_new_style_two_option_0", R.layout.dialog_new_style_two_option);
      sKeys.put("layout/fragment_backup_code_0", R.layout.fragment_backup_code);
      sKeys.put("layout/fragment_check_security_settings_0", R.layout.fragment_check_security_settings);
      sKeys.put("layout/fragment_pay_history_tab_0", R.layout.fragment_pay_history_tab);
      sKeys.put("layout/fragment_schedule_sent_0", R.layout.fragment_schedule_sent);
      sKeys.put("layout/fragment_schedule_un_send_0", R.layout.fragment_schedule_un_send);
      sKeys.put("layout/fragment_two_factor_auth_0", R.layout.fragment_two_factor_auth);
      sKeys.put("layout/fragment_two_factor_hint_0", R.layout.fragment_two_factor_hint);
      sKeys.put("layout/fragment_verify_auth_code_0", R.layout.fragment_verify_auth_code);
      sKeys.put("layout/fragment_wallet_policy_0", R.layout.fragment_wallet_policy);
      sKeys.put("layout/fragment_wallet_settings_0", R.layout.fragment_wallet_settings);
      sKeys.put("layout/fragment_wallet_tutorial_0", R.layout.fragment_wallet_tutorial);
      sKeys.put("layout/frame_quote_layout_0", R.layout.frame_quote_layout);
      sKeys.put("layout/item_board_card_calendar_0", R.layout.item_board_card_calendar);
      sKeys.put("layout/item_board_card_calendar_section_0", R.layout.item_board_card_calendar_section);
      sKeys.put("layout/item_find_people_nearby_show_info_0", R.layout.item_find_people_nearby_show_info);
      sKeys.put("layout/item_group_member_folder_0", R.layout.item_group_member_folder);
      sKeys.put("layout/item_is_typing_0", R.layout.item_is_typing);
      sKeys.put("layout/item_kanban_calendar_empty_layout_0", R.layout.item_kanban_calendar_empty_layout);
      sKeys.put("layout/item_kanban_card_calendar_0", R.layout.item_kanban_card_calendar);
      // The key must match the tag character for character, with duedate as one word; any other
      // spelling makes getLayoutId return 0.
      sKeys.put("layout/item_kanban_card_calendar_duedate_section_0", R.layout.item_kanban_card_calendar_duedate_section);
      sKeys.put("layout/item_kanban_card_calendar_title_section_0", R.layout.item_kanban_card_calendar_title_section);
      sKeys.put("layout/item_official_account_0", R.layout.item_official_account);
      sKeys.put("layout/item_official_account_section_0", R.layout.item_official_account_section);
      sKeys.put("layout/item_official_data_0", R.layout.item_official_data);
      sKeys.put("layout/item_official_data_section_0", R.layout.item_official_data_section);
      sKeys.put("layout/item_pay_actions_0", R.layout.item_pay_actions);
      sKeys.put("layout/item_pay_assets_list_0", R.layout.item_pay_assets_list);
      sKeys.put("layout/item_pay_history_0", R.layout.item_pay_history);
      sKeys.put("layout/item_pay_token_assets_0", R.layout.item_pay_token_assets);
      sKeys.put("layout/item_pay_total_assets_0", R.layout.item_pay_total_assets);
      sKeys.put("layout/item_pay_transfer_amount_info_0", R.layout.item_pay_transfer_amount_info);
      sKeys.put("layout/item_pay_transfer_balance_info_0", R.layout.item_pay_transfer_balance_info);
      sKeys.put("layout/item_pay_transfer_confirm_bottom_0", R.layout.item_pay_transfer_confirm_bottom);
      sKeys.put("layout/item_pay_transfer_confirm_info_0", R.layout.item_pay_transfer_confirm_info);
      sKeys.put("layout/item_pay_transfer_confirm_overview_0", R.layout.item_pay_transfer_confirm_overview);
      sKeys.put("layout/item_pay_transfer_confirm_transaction_0", R.layout.item_pay_transfer_confirm_transaction);
      sKeys.put("layout/item_pay_transfer_contact_info_0", R.layout.item_pay_transfer_contact_info);
      sKeys.put("layout/item_pay_transfer_outside_info_0", R.layout.item_pay_transfer_outside_info);
      sKeys.put("layout/item_pay_unit_list_0", R.layout.item_pay_unit_list);
      sKeys.put("layout/item_people_chat_0", R.layout.item_people_chat);
      sKeys.put("layout/item_pin_message_folder_0", R.layout.item_pin_message_folder);
      sKeys.put("layout/item_post_message_folder_0", R.layout.item_post_message_folder);
      sKeys.put("layout/item_reminder_card_0", R.layout.item_reminder_card);
      sKeys.put("layout/item_reminder_card_content_0", R.layout.item_reminder_card_content);
      sKeys.put("layout/item_reminder_contact_content_0", R.layout.item_reminder_contact_content);
      sKeys.put("layout/item_reminder_endtime_section_0", R.layout.item_reminder_endtime_section);
      sKeys.put("layout/item_reminder_file_content_0", R.layout.item_reminder_file_content);
      sKeys.put("layout/item_reminder_image_card_0", R.layout.item_reminder_image_card);
      sKeys.put("layout/item_reminder_image_content_0", R.layout.item_reminder_image_content);
      sKeys.put("layout/item_reminder_msg_content_0", R.layout.item_reminder_msg_content);
      sKeys.put("layout/item_reminder_video_content_0", R.layout.item_reminder_video_content);
      sKeys.put("layout/item_reminder_voice_content_0", R.layout.item_reminder_voice_content);
      sKeys.put("layout/item_schedule_card_0", R.layout.item_schedule_card);
      sKeys.put("layout/item_schedule_file_content_0", R.layout.item_schedule_file_content);
      sKeys.put("layout/item_schedule_file_content_card_0", R.layout.item_schedule_file_content_card);
      sKeys.put("layout/item_schedule_gif_content_0", R.layout.item_schedule_gif_content);
      sKeys.put("layout/item_schedule_gif_content_card_0", R.layout.item_schedule_gif_content_card);
      sKeys.put("layout/item_schedule_image_content_0", R.layout.item_schedule_image_content);
      sKeys.put("layout/item_schedule_image_content_card_0", R.layout.item_schedule_image_content_card);
      sKeys.put("layout/item_schedule_message_detail_0", R.layout.item_schedule_message_detail);
      sKeys.put("layout/item_schedule_msg_content_0", R.layout.item_schedule_msg_content);
      sKeys.put("layout/item_schedule_msg_content_card_0", R.layout.item_schedule_msg_content_card);
      sKeys.put("layout/item_schedule_prompt_0", R.layout.item_schedule_prompt);
      sKeys.put("layout/item_schedule_sticker_content_0", R.layout.item_schedule_sticker_content);
      sKeys.put("layout/item_schedule_sticker_content_card_0", R.layout.item_schedule_sticker_content_card);
      sKeys.put("layout/item_schedule_topic_detail_0", R.layout.item_schedule_topic_detail);
      sKeys.put("layout/item_schedule_video_content_0", R.layout.item_schedule_video_content);
      sKeys.put("layout/item_schedule_video_content_card_0", R.layout.item_schedule_video_content_card);
      sKeys.put("layout/item_schedule_voice_content_0", R.layout.item_schedule_voice_content);
      sKeys.put("layout/item_schedule_voice_content_card_0", R.layout.item_schedule_voice_content_card);
      sKeys.put("layout/item_scroll_to_bottom_0", R.layout.item_scroll_to_bottom);
      sKeys.put("layout/item_search_member_card_0", R.layout.item_search_member_card);
      sKeys.put("layout/item_search_message_card_0", R.layout.item_search_message_card);
      sKeys.put("layout/item_search_section_card_0", R.layout.item_search_section_card);
      sKeys.put("layout/item_social_card_0", R.layout.item_social_card);
      sKeys.put("layout/item_social_like_0", R.layout.item_social_like);
      sKeys.put("layout/item_summary_card_0", R.layout.item_summary_card);
      sKeys.put("layout/item_summary_contact_content_0", R.layout.item_summary_contact_content);
      sKeys.put("layout/item_summary_file_content_0", R.layout.item_summary_file_content);
      sKeys.put("layout/item_summary_gif_content_0", R.layout.item_summary_gif_content);
      sKeys.put("layout/item_summary_image_content_0", R.layout.item_summary_image_content);
      sKeys.put("layout/item_summary_msg_content_0", R.layout.item_summary_msg_content);
      sKeys.put("layout/item_summary_no_exist_content_0", R.layout.item_summary_no_exist_content);
      sKeys.put("layout/item_summary_sticker_content_0", R.layout.item_summary_sticker_content);
      sKeys.put("layout/item_summary_video_content_0", R.layout.item_summary_video_content);
      sKeys.put("layout/item_summary_voice_content_0", R.layout.item_summary_voice_content);
      sKeys.put("layout/main_function_frame_0", R.layout.main_function_frame);
      sKeys.put("layout/more_chatroom_feature_0", R.layout.more_chatroom_feature);
      sKeys.put("layout/network_unstable_layout_0", R.layout.network_unstable_layout);
      sKeys.put("layout/pay_invalid_verification_layout_0", R.layout.pay_invalid_verification_layout);
      sKeys.put("layout/quick_chat_content_layout_0", R.layout.quick_chat_content_layout);
      sKeys.put("layout/record_animation_layout_0", R.layout.record_animation_layout);
      sKeys.put("layout/record_voice_layout_0", R.layout.record_voice_layout);
      sKeys.put("layout/reminder_fragment_0", R.layout.reminder_fragment);
      sKeys.put("layout/schedule_fragment_0", R.layout.schedule_fragment);
      sKeys.put("layout/search_result_dialog_0", R.layout.search_result_dialog);
      sKeys.put("layout/search_result_fragment_0", R.layout.search_result_fragment);
      sKeys.put("layout/search_result_tab_fragment_0", R.layout.search_result_tab_fragment);
      sKeys.put("layout/social_fragment_0", R.layout.social_fragment);
      sKeys.put("layout/sticker_suggestion_frame_0", R.layout.sticker_suggestion_frame);
      sKeys.put("layout/summary_fragment_0", R.layout.summary_fragment);
      // Last entry. If two puts used the same tag string, the later layout id would replace the
      // earlier one, since HashMap keeps one value per key.
      sKeys.put("layout/wallet_reset_success_layout_0", R.layout.wallet_reset_success_layout);
    }
  }
}
