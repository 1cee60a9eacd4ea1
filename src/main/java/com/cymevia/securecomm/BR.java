package com.cymevia.securecomm;

/**
 * Ids here must stay identical to the InnerBrLookup entries in DataBinderMapperImpl.
 */
public class BR {
  public static final int _all = 0;

  public static final int scheduleMessage = 1;

  public static final int kanbanCardItem = 2;

  public static final int viewModel = 3;

  public static final int officialAccount = 4;

  public static final int userProfile = 5;
}
