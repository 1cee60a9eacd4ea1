/*
 * Gives typed access to the 52 views of the item_kanban_card_calendar layout: ten plain View
 * delegate frames, twenty tag labels, and 22 text, image, linear, relative and card layouts. One
 * KanbanCardItem is the bindable variable; the subclass implements setKanbanCardItem and
 * getKanbanCardItem returns the stored value. Concrete subclasses locate the views and pass them
 * to the single constructor, which only assigns the final fields. All static inflate and bind
 * overloads resolve to the same layout resource, and they fill in
 * DataBindingUtil.getDefaultComponent() when no component is given.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.ui2.model.data.KanbanCardItem;

public abstract class ItemKanbanCardCalendarBinding extends ViewDataBinding {
  /**
   * The ten delegateFrame fields are typed only as View, so visibility, size and listeners can be
   * set directly but anything widget-specific needs a cast; they are declared in lexical order, so
   * delegateFrame10 follows delegateFrame1.
   */
  @NonNull
  public final View delegateFrame1;

  @NonNull
  public final View delegateFrame10;

  @NonNull
  public final View delegateFrame2;

  @NonNull
  public final View delegateFrame3;

  @NonNull
  public final View delegateFrame4;

  @NonNull
  public final View delegateFrame5;

  @NonNull
  public final View delegateFrame6;

  @NonNull
  public final View delegateFrame7;

  @NonNull
  public final View delegateFrame8;

  @NonNull
  public final View delegateFrame9;

  @NonNull
  public final RelativeLayout kanbanBottomLayout;

  @NonNull
  public final LinearLayout kanbanCardAttachLayout;

  @NonNull
  public final TextView kanbanCardCheckCountTxt;

  @NonNull
  public final ImageView kanbanCardCheckIconImg;

  @NonNull
  public final LinearLayout kanbanCardCheckIconLayout;

  @NonNull
  public final LinearLayout kanbanCardExcutorListLayout;

  @NonNull
  public final LinearLayout kanbanCardExpireBg;

  @NonNull
  public final ImageView kanbanCardExpireImg;

  /**
   * This field and kanbanCardLayout are androidx CardView, so the matching layout elements must be
   * that class for the subclass casts to succeed.
   */
  @NonNull
  public final CardView kanbanCardExpireLayout;

  @NonNull
  public final TextView kanbanCardExpireTxt;

  @NonNull
  public final TextView kanbanCardFileCountTxt;

  @NonNull
  public final ImageView kanbanCardFileIconImg;

  @NonNull
  public final LinearLayout kanbanCardFileIconLayout;

  @NonNull
  public final LinearLayout kanbanCardFilePhotoLayout;

  @NonNull
  public final ImageView kanbanCardFolderImg;

  @NonNull
  public final LinearLayout kanbanCardItemLayout;

  @NonNull
  public final CardView kanbanCardLayout;

  @NonNull
  public final TextView kanbanCardPhotoCountTxt;

  @NonNull
  public final ImageView kanbanCardPhotoIconImg;

  @NonNull
  public final LinearLayout kanbanCardPhotoIconLayout;

  @NonNull
  public final ImageView kanbanCardPreviewImg;

  @NonNull
  public final TextView kanbanCardTitleTxt;

  /**
   * Twenty tag labels, also in lexical order: tagTitle1, then 10 to 19, then 2, 20 and 3 to 9.
   */
  @NonNull
  public final TextView tagTitle1;

  @NonNull
  public final TextView tagTitle10;

  @NonNull
  public final TextView tagTitle11;

  @NonNull
  public final TextView tagTitle12;

  @NonNull
  public final TextView tagTitle13;

  @NonNull
  public final TextView tagTitle14;

  @NonNull
  public final TextView tagTitle15;

  @NonNull
  public final TextView tagTitle16;

  @NonNull
  public final TextView tagTitle17;

  @NonNull
  public final TextView tagTitle18;

  @NonNull
  public final TextView tagTitle19;

  @NonNull
  public final TextView tagTitle2;

  @NonNull
  public final TextView tagTitle20;

  @NonNull
  public final TextView tagTitle3;

  @NonNull
  public final TextView tagTitle4;

  @NonNull
  public final TextView tagTitle5;

  @NonNull
  public final TextView tagTitle6;

  @NonNull
  public final TextView tagTitle7;

  @NonNull
  public final TextView tagTitle8;

  @NonNull
  public final TextView tagTitle9;

  @Bindable
  protected KanbanCardItem mKanbanCardItem;

  /**
   * Parameters follow lexical, not numeric, order; for example, the second View argument is
   * delegateFrame10 and tagTitle2 comes after tagTitle19. Same-typed arguments compile in any
   * order, so a caller passing views by position must keep this order or fields will point at the
   * wrong views.
   */
  protected ItemKanbanCardCalendarBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View delegateFrame1, View delegateFrame10, View delegateFrame2,
      View delegateFrame3, View delegateFrame4, View delegateFrame5, View delegateFrame6,
      View delegateFrame7, View delegateFrame8, View delegateFrame9,
      RelativeLayout kanbanBottomLayout, LinearLayout kanbanCardAttachLayout,
      TextView kanbanCardCheckCountTxt, ImageView kanbanCardCheckIconImg,
      LinearLayout kanbanCardCheckIconLayout, LinearLayout kanbanCardExcutorListLayout,
      LinearLayout kanbanCardExpireBg, ImageView kanbanCardExpireImg,
      CardView kanbanCardExpireLayout, TextView kanbanCardExpireTxt,
      TextView kanbanCardFileCountTxt, ImageView kanbanCardFileIconImg,
      LinearLayout kanbanCardFileIconLayout, LinearLayout kanbanCardFilePhotoLayout,
      ImageView kanbanCardFolderImg, LinearLayout kanbanCardItemLayout, CardView kanbanCardLayout,
      TextView kanbanCardPhotoCountTxt, ImageView kanbanCardPhotoIconImg,
      LinearLayout kanbanCardPhotoIconLayout, ImageView kanbanCardPreviewImg,
      TextView kanbanCardTitleTxt, TextView tagTitle1, TextView tagTitle10, TextView tagTitle11,
      TextView tagTitle12, TextView tagTitle13, TextView tagTitle14, TextView tagTitle15,
      TextView tagTitle16, TextView tagTitle17, TextView tagTitle18, TextView tagTitle19,
      TextView tagTitle2, TextView tagTitle20, TextView tagTitle3, TextView tagTitle4,
      TextView tagTitle5, TextView tagTitle6, TextView tagTitle7, TextView tagTitle8,
      TextView tagTitle9) {
    // _localFieldCount is forwarded untouched; ViewDataBinding sizes its per-field observer
    // storage from it.
    super(_bindingComponent, _root, _localFieldCount);
    this.delegateFrame1 = delegateFrame1;
    this.delegateFrame10 = delegateFrame10;
    this.delegateFrame2 = delegateFrame2;
    this.delegateFrame3 = delegateFrame3;
    this.delegateFrame4 = delegateFrame4;
    this.delegateFrame5 = delegateFrame5;
    this.delegateFrame6 = delegateFrame6;
    this.delegateFrame7 = delegateFrame7;
    this.delegateFrame8 = delegateFrame8;
    this.delegateFrame9 = delegateFrame9;
    this.kanbanBottomLayout = kanbanBottomLayout;
    this.kanbanCardAttachLayout = kanbanCardAttachLayout;
    this.kanbanCardCheckCountTxt = kanbanCardCheckCountTxt;
    this.kanbanCardCheckIconImg = kanbanCardCheckIconImg;
    this.kanbanCardCheckIconLayout = kanbanCardCheckIconLayout;
    this.kanbanCardExcutorListLayout = kanbanCardExcutorListLayout;
    this.kanbanCardExpireBg = kanbanCardExpireBg;
    this.kanbanCardExpireImg = kanbanCardExpireImg;
    this.kanbanCardExpireLayout = kanbanCardExpireLayout;
    this.kanbanCardExpireTxt = kanbanCardExpireTxt;
    this.kanbanCardFileCountTxt = kanbanCardFileCountTxt;
    this.kanbanCardFileIconImg = kanbanCardFileIconImg;
    this.kanbanCardFileIconLayout = kanbanCardFileIconLayout;
    this.kanbanCardFilePhotoLayout = kanbanCardFilePhotoLayout;
    this.kanbanCardFolderImg = kanbanCardFolderImg;
    this.kanbanCardItemLayout = kanbanCardItemLayout;
    this.kanbanCardLayout = kanbanCardLayout;
    this.kanbanCardPhotoCountTxt = kanbanCardPhotoCountTxt;
    this.kanbanCardPhotoIconImg = kanbanCardPhotoIconImg;
    this.kanbanCardPhotoIconLayout = kanbanCardPhotoIconLayout;
    this.kanbanCardPreviewImg = kanbanCardPreviewImg;
    this.kanbanCardTitleTxt = kanbanCardTitleTxt;
    this.tagTitle1 = tagTitle1;
    this.tagTitle10 = tagTitle10;
    this.tagTitle11 = tagTitle11;
    this.tagTitle12 = tagTitle12;
    this.tagTitle13 = tagTitle13;
    this.tagTitle14 = tagTitle14;
    this.tagTitle15 = tagTitle15;
    this.tagTitle16 = tagTitle16;
    this.tagTitle17 = tagTitle17;
    this.tagTitle18 = tagTitle18;
    this.tagTitle19 = tagTitle19;
    this.tagTitle2 = tagTitle2;
    this.tagTitle20 = tagTitle20;
    this.tagTitle3 = tagTitle3;
    this.tagTitle4 = tagTitle4;
    this.tagTitle5 = tagTitle5;
    this.tagTitle6 = tagTitle6;
    this.tagTitle7 = tagTitle7;
    this.tagTitle8 = tagTitle8;
    this.tagTitle9 = tagTitle9;
  }

  /**
   * Abstract here, so the concrete binding decides whether storing a new item also schedules a
   * rebind.
   */
  public abstract void setKanbanCardItem(@Nullable KanbanCardItem KanbanCardItem);

  @Nullable
  public KanbanCardItem getKanbanCardItem() {
    // Returns the last stored item, or null if none was set.
    return mKanbanCardItem;
  }

  @NonNull
  public static ItemKanbanCardCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    // Reaches the two-argument overload, which uses a null parent and attachToRoot false, so the
    // root is returned detached and without layout params from a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemKanbanCardCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemKanbanCardCalendarBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_kanban_card_calendar, null, false, component);
  }

  @NonNull
  public static ItemKanbanCardCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Lets the parent supply layout params while attachToRoot decides whether the view is actually
    // added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemKanbanCardCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot true the inflated view is added to root; the binding
    // is returned in both cases.
    return ViewDataBinding.<ItemKanbanCardCalendarBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_kanban_card_calendar, root, attachToRoot, component);
  }

  public static ItemKanbanCardCalendarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemKanbanCardCalendarBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that is already inflated; the cast assumes the library maps this layout id to
    // this class or a subclass.
    return (ItemKanbanCardCalendarBinding)bind(component, view, com.cymevia.securecomm.R.layout.item_kanban_card_calendar);
  }
}
