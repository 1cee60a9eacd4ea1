/*
 * Assigns a fixed int id to each bindable variable name. InnerBrLookup in DataBinderMapperImpl
 * maps these same ids back to the names, so renaming or renumbering a field here needs the
 * matching put there.
 */
package com.cymevia.securecomm;

public class BR {
  /**
   * Id 0 is the only one that InnerBrLookup turns into "_all".
   */
  public static final int _all = 0;

  public static final int scheduleMessage = 1;

  public static final int kanbanCardItem = 2;

  public static final int viewModel = 3;

  public static final int officialAccount = 4;

  public static final int userProfile = 5;

  public static final int reminderContentData = 6;

  public static final int reminderData = 7;

  public static final int reminderItemData = 8;

  public static final int scheduleContentData = 9;

  public static final int scheduleItemData = 10;

  public static final int officialData = 11;

  public static final int scheduleTopicData = 12;

  public static final int searchResultBean = 13;

  public static final int socialData = 14;

  public static final int summaryContentData = 15;

  public static final int officialSection = 16;

  public static final int reminderItemBean = 17;

  public static final int summaryItemData = 19;
}
