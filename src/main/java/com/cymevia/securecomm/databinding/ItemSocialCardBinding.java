/*
 * Connects the item_social_card layout to typed view references and to two bindable variables, a
 * SocialViewModel and a PostBean, using the AndroidX data binding ViewDataBinding base. Callers
 * get an instance from the static inflate or bind factories. Each factory ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind, passing R.layout.item_social_card and a
 * binding component that defaults to DataBindingUtil.getDefaultComponent(). The protected
 * constructor receives every view already looked up and keeps each in a public final field, so the
 * references cannot change for the life of the binding. The two variables are written only through
 * abstract setters that a concrete subclass must implement, and are read back through getters from
 * protected fields. The gallery views form groups named A, B1, B2, C, D and E with one, two, two,
 * three, four and five image slots; each slot has an image, a RelativeLayout, a mask, a play view
 * and a text view, and the fifth E slot adds a second mask.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.ui2.viewmodel.SocialViewModel;

/**
 * Declared abstract, so it cannot be built with new; obtain instances through the inflate or bind
 * factories below, which return the concrete binding for this layout.
 */
public abstract class ItemSocialCardBinding extends ViewDataBinding {
  /**
   * The RecyclerView is only referenced here; no adapter or layout manager is set in this class,
   * so the code that binds a post must configure it before items can appear.
   */
  @NonNull
  public final RecyclerView fileRecycleView;

  @NonNull
  public final RelativeLayout socialBottomLayout;

  @NonNull
  public final ImageView socialChatImg;

  /**
   * The ripple wrapper and socialChatImg are held as separate fields, so a listener or visibility
   * change on one does not apply to the other.
   */
  @NonNull
  public final MaterialRippleLayout socialChatImgLayout;

  @NonNull
  public final TextView socialCommentTxt;

  @NonNull
  public final RelativeLayout socialContentLayout;

  @NonNull
  public final TextView socialCreateTimeTxt;

  @NonNull
  public final ImageView socialCreatorImg;

  @NonNull
  public final CardView socialCreatorLayout;

  @NonNull
  public final TextView socialCreatorTxt;

  @NonNull
  public final FrameLayout socialFileLayout;

  /**
   * Gallery group A has exactly one slot: the image, its RelativeLayout, a mask, a play view and a
   * play-time text, all under the same AImg prefix.
   */
  @NonNull
  public final ImageView socialGalleryAImg;

  @NonNull
  public final RelativeLayout socialGalleryAImgLayout;

  @NonNull
  public final ImageView socialGalleryAImgMask;

  @NonNull
  public final ImageView socialGalleryAImgPlay;

  @NonNull
  public final TextView socialGalleryAImgPlayTime;

  /**
   * Group B1 has two slots, Img1 and Img2, and each repeats the five-view pattern of image,
   * layout, mask, play and play-time.
   */
  @NonNull
  public final ImageView socialGalleryB1Img1;

  @NonNull
  public final RelativeLayout socialGalleryB1Img1Layout;

  @NonNull
  public final ImageView socialGalleryB1Img1Mask;

  @NonNull
  public final ImageView socialGalleryB1Img1Play;

  @NonNull
  public final TextView socialGalleryB1Img1PlayTime;

  @NonNull
  public final ImageView socialGalleryB1Img2;

  @NonNull
  public final RelativeLayout socialGalleryB1Img2Layout;

  @NonNull
  public final ImageView socialGalleryB1Img2Mask;

  @NonNull
  public final ImageView socialGalleryB1Img2Play;

  @NonNull
  public final TextView socialGalleryB1Img2PlayTime;

  /**
   * Group B2 has the same two-slot shape as B1 but its own distinct views, so code that fills one
   * group does not affect the other.
   */
  @NonNull
  public final ImageView socialGalleryB2Img1;

  @NonNull
  public final RelativeLayout socialGalleryB2Img1Layout;

  @NonNull
  public final ImageView socialGalleryB2Img1Mask;

  @NonNull
  public final ImageView socialGalleryB2Img1Play;

  @NonNull
  public final TextView socialGalleryB2Img1PlayTime;

  @NonNull
  public final ImageView socialGalleryB2Img2;

  @NonNull
  public final RelativeLayout socialGalleryB2Img2Layout;

  @NonNull
  public final ImageView socialGalleryB2Img2Mask;

  @NonNull
  public final ImageView socialGalleryB2Img2Play;

  @NonNull
  public final TextView socialGalleryB2Img2PlayTime;

  /**
   * Group C has three slots, Img1 through Img3, again with five views per slot.
   */
  @NonNull
  public final ImageView socialGalleryCImg1;

  @NonNull
  public final RelativeLayout socialGalleryCImg1Layout;

  @NonNull
  public final ImageView socialGalleryCImg1Mask;

  @NonNull
  public final ImageView socialGalleryCImg1Play;

  @NonNull
  public final TextView socialGalleryCImg1PlayTime;

  @NonNull
  public final ImageView socialGalleryCImg2;

  @NonNull
  public final RelativeLayout socialGalleryCImg2Layout;

  @NonNull
  public final ImageView socialGalleryCImg2Mask;

  @NonNull
  public final ImageView socialGalleryCImg2Play;

  @NonNull
  public final TextView socialGalleryCImg2PlayTime;

  @NonNull
  public final ImageView socialGalleryCImg3;

  @NonNull
  public final RelativeLayout socialGalleryCImg3Layout;

  @NonNull
  public final ImageView socialGalleryCImg3Mask;

  @NonNull
  public final ImageView socialGalleryCImg3Play;

  @NonNull
  public final TextView socialGalleryCImg3PlayTime;

  /**
   * Group D has four slots, Img1 through Img4, with the same five views per slot.
   */
  @NonNull
  public final ImageView socialGalleryDImg1;

  @NonNull
  public final RelativeLayout socialGalleryDImg1Layout;

  @NonNull
  public final ImageView socialGalleryDImg1Mask;

  @NonNull
  public final ImageView socialGalleryDImg1Play;

  @NonNull
  public final TextView socialGalleryDImg1PlayTime;

  @NonNull
  public final ImageView socialGalleryDImg2;

  @NonNull
  public final RelativeLayout socialGalleryDImg2Layout;

  @NonNull
  public final ImageView socialGalleryDImg2Mask;

  @NonNull
  public final ImageView socialGalleryDImg2Play;

  @NonNull
  public final TextView socialGalleryDImg2PlayTime;

  @NonNull
  public final ImageView socialGalleryDImg3;

  @NonNull
  public final RelativeLayout socialGalleryDImg3Layout;

  @NonNull
  public final ImageView socialGalleryDImg3Mask;

  @NonNull
  public final ImageView socialGalleryDImg3Play;

  @NonNull
  public final TextView socialGalleryDImg3PlayTime;

  @NonNull
  public final ImageView socialGalleryDImg4;

  @NonNull
  public final RelativeLayout socialGalleryDImg4Layout;

  @NonNull
  public final ImageView socialGalleryDImg4Mask;

  @NonNull
  public final ImageView socialGalleryDImg4Play;

  @NonNull
  public final TextView socialGalleryDImg4PlayTime;

  /**
   * Group E has five slots. Slots one to four follow the usual pattern; slot five differs, as the
   * fields from socialGalleryEImg5 onward show.
   */
  @NonNull
  public final ImageView socialGalleryEImg1;

  @NonNull
  public final RelativeLayout socialGalleryEImg1Layout;

  @NonNull
  public final ImageView socialGalleryEImg1Mask;

  @NonNull
  public final ImageView socialGalleryEImg1Play;

  @NonNull
  public final TextView socialGalleryEImg1PlayTime;

  @NonNull
  public final ImageView socialGalleryEImg2;

  @NonNull
  public final RelativeLayout socialGalleryEImg2Layout;

  @NonNull
  public final ImageView socialGalleryEImg2Mask;

  @NonNull
  public final ImageView socialGalleryEImg2Play;

  @NonNull
  public final TextView socialGalleryEImg2PlayTime;

  @NonNull
  public final ImageView socialGalleryEImg3;

  @NonNull
  public final RelativeLayout socialGalleryEImg3Layout;

  @NonNull
  public final ImageView socialGalleryEImg3Mask;

  @NonNull
  public final ImageView socialGalleryEImg3Play;

  @NonNull
  public final TextView socialGalleryEImg3PlayTime;

  @NonNull
  public final ImageView socialGalleryEImg4;

  @NonNull
  public final RelativeLayout socialGalleryEImg4Layout;

  @NonNull
  public final ImageView socialGalleryEImg4Mask;

  @NonNull
  public final ImageView socialGalleryEImg4Play;

  @NonNull
  public final TextView socialGalleryEImg4PlayTime;

  /**
   * The fifth E slot replaces the play-time text with socialGalleryEImg5Txt and adds
   * socialGalleryEImg5TxtMask, giving it six views. Code that handles all slots generically must
   * treat this one separately.
   */
  @NonNull
  public final ImageView socialGalleryEImg5;

  @NonNull
  public final RelativeLayout socialGalleryEImg5Layout;

  @NonNull
  public final ImageView socialGalleryEImg5Mask;

  @NonNull
  public final ImageView socialGalleryEImg5Play;

  @NonNull
  public final TextView socialGalleryEImg5Txt;

  @NonNull
  public final ImageView socialGalleryEImg5TxtMask;

  /**
   * socialGalleryLayout is a FrameLayout, and the per-group containers A to E sit beside it as
   * fields. Showing one group and hiding the others is left to the code that uses this binding.
   */
  @NonNull
  public final FrameLayout socialGalleryLayout;

  @NonNull
  public final FrameLayout socialGalleryLayoutA;

  @NonNull
  public final LinearLayout socialGalleryLayoutB1;

  @NonNull
  public final LinearLayout socialGalleryLayoutB2;

  @NonNull
  public final LinearLayout socialGalleryLayoutC;

  @NonNull
  public final LinearLayout socialGalleryLayoutD;

  @NonNull
  public final LinearLayout socialGalleryLayoutE;

  /**
   * Like and share follow the same pairing as chat: an ImageView plus its own
   * MaterialRippleLayout, each a separate target for listeners.
   */
  @NonNull
  public final ImageView socialLikeImg;

  @NonNull
  public final MaterialRippleLayout socialLikeImgLayout;

  @NonNull
  public final ImageView socialMoreImg;

  /**
   * The message body has two TextViews, socialMsgContentTxt and socialMsgContentMoreTxt, held
   * separately so their text and visibility can be set independently.
   */
  @NonNull
  public final TextView socialMsgContentMoreTxt;

  @NonNull
  public final TextView socialMsgContentTxt;

  @NonNull
  public final ImageView socialShareImg;

  @NonNull
  public final MaterialRippleLayout socialShareImgLayout;

  @NonNull
  public final RelativeLayout socialTopLayout;

  /**
   * The URL preview fields form one group: a CardView frame, a LinearLayout, an image, a title
   * text and a description text.
   */
  @NonNull
  public final TextView socialUrlPreviewDesTxtRight;

  @NonNull
  public final CardView socialUrlPreviewFrame;

  @NonNull
  public final ImageView socialUrlPreviewImage;

  @NonNull
  public final LinearLayout socialUrlPreviewLayout;

  @NonNull
  public final TextView socialUrlPreviewTitleTxt;

  @Bindable
  protected SocialViewModel mViewModel;

  /**
   * The post currently shown by this card, read through getSocialData. Like mViewModel, it is null
   * until the subclass's setSocialData assigns it.
   */
  @Bindable
  protected PostBean mSocialData;

  /**
   * The parameters match the fields one to one and in the same order. Adding or removing a view in
   * the layout means changing the parameter list, the field and the assignment below together.
   */
  protected ItemSocialCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView fileRecycleView, RelativeLayout socialBottomLayout, ImageView socialChatImg,
      MaterialRippleLayout socialChatImgLayout, TextView socialCommentTxt,
      RelativeLayout socialContentLayout, TextView socialCreateTimeTxt, ImageView socialCreatorImg,
      CardView socialCreatorLayout, TextView socialCreatorTxt, FrameLayout socialFileLayout,
      ImageView socialGalleryAImg, RelativeLayout socialGalleryAImgLayout,
      ImageView socialGalleryAImgMask, ImageView socialGalleryAImgPlay,
      TextView socialGalleryAImgPlayTime, ImageView socialGalleryB1Img1,
      RelativeLayout socialGalleryB1Img1Layout, ImageView socialGalleryB1Img1Mask,
      ImageView socialGalleryB1Img1Play, TextView socialGalleryB1Img1PlayTime,
      ImageView socialGalleryB1Img2, RelativeLayout socialGalleryB1Img2Layout,
      ImageView socialGalleryB1Img2Mask, ImageView socialGalleryB1Img2Play,
      TextView socialGalleryB1Img2PlayTime, ImageView socialGalleryB2Img1,
      RelativeLayout socialGalleryB2Img1Layout, ImageView socialGalleryB2Img1Mask,
      ImageView socialGalleryB2Img1Play, TextView socialGalleryB2Img1PlayTime,
      ImageView socialGalleryB2Img2, RelativeLayout socialGalleryB2Img2Layout,
      ImageView socialGalleryB2Img2Mask, ImageView socialGalleryB2Img2Play,
      TextView socialGalleryB2Img2PlayTime, ImageView socialGalleryCImg1,
      RelativeLayout socialGalleryCImg1Layout, ImageView socialGalleryCImg1Mask,
      ImageView socialGalleryCImg1Play, TextView socialGalleryCImg1PlayTime,
      ImageView socialGalleryCImg2, RelativeLayout socialGalleryCImg2Layout,
      ImageView socialGalleryCImg2Mask, ImageView socialGalleryCImg2Play,
      TextView socialGalleryCImg2PlayTime, ImageView socialGalleryCImg3,
      RelativeLayout socialGalleryCImg3Layout, ImageView socialGalleryCImg3Mask,
      ImageView socialGalleryCImg3Play, TextView socialGalleryCImg3PlayTime,
      ImageView socialGalleryDImg1, RelativeLayout socialGalleryDImg1Layout,
      ImageView socialGalleryDImg1Mask, ImageView socialGalleryDImg1Play,
      TextView socialGalleryDImg1PlayTime, ImageView socialGalleryDImg2,
      RelativeLayout socialGalleryDImg2Layout, ImageView socialGalleryDImg2Mask,
      ImageView socialGalleryDImg2Play, TextView socialGalleryDImg2PlayTime,
      ImageView socialGalleryDImg3, RelativeLayout socialGalleryDImg3Layout,
      ImageView socialGalleryDImg3Mask, ImageView socialGalleryDImg3Play,
      TextView socialGalleryDImg3PlayTime, ImageView socialGalleryDImg4,
      RelativeLayout socialGalleryDImg4Layout, ImageView socialGalleryDImg4Mask,
      ImageView socialGalleryDImg4Play, TextView socialGalleryDImg4PlayTime,
      ImageView socialGalleryEImg1, RelativeLayout socialGalleryEImg1Layout,
      ImageView socialGalleryEImg1Mask, ImageView socialGalleryEImg1Play,
      TextView socialGalleryEImg1PlayTime, ImageView socialGalleryEImg2,
      RelativeLayout socialGalleryEImg2Layout, ImageView socialGalleryEImg2Mask,
      ImageView socialGalleryEImg2Play, TextView socialGalleryEImg2PlayTime,
      ImageView socialGalleryEImg3, RelativeLayout socialGalleryEImg3Layout,
      ImageView socialGalleryEImg3Mask, ImageView socialGalleryEImg3Play,
      TextView socialGalleryEImg3PlayTime, ImageView socialGalleryEImg4,
      RelativeLayout socialGalleryEImg4Layout, ImageView socialGalleryEImg4Mask,
      ImageView socialGalleryEImg4Play, TextView socialGalleryEImg4PlayTime,
      ImageView socialGalleryEImg5, RelativeLayout socialGalleryEImg5Layout,
      ImageView socialGalleryEImg5Mask, ImageView socialGalleryEImg5Play,
      TextView socialGalleryEImg5Txt, ImageView socialGalleryEImg5TxtMask,
      FrameLayout socialGalleryLayout, FrameLayout socialGalleryLayoutA,
      LinearLayout socialGalleryLayoutB1, LinearLayout socialGalleryLayoutB2,
      LinearLayout socialGalleryLayoutC, LinearLayout socialGalleryLayoutD,
      LinearLayout socialGalleryLayoutE, ImageView socialLikeImg,
      MaterialRippleLayout socialLikeImgLayout, ImageView socialMoreImg,
      TextView socialMsgContentMoreTxt, TextView socialMsgContentTxt, ImageView socialShareImg,
      MaterialRippleLayout socialShareImgLayout, RelativeLayout socialTopLayout,
      TextView socialUrlPreviewDesTxtRight, CardView socialUrlPreviewFrame,
      ImageView socialUrlPreviewImage, LinearLayout socialUrlPreviewLayout,
      TextView socialUrlPreviewTitleTxt) {
    // Passes the binding component, the root view and the count of observable local fields that
    // ViewDataBinding tracks for change notification; Java requires this call before any field
    // assignment.
    super(_bindingComponent, _root, _localFieldCount);
    // Many neighbouring parameters share a type, such as runs of ImageView, so the compiler cannot
    // catch two swapped arguments. A swap would silently point a field at the wrong view, which is
    // why the order must stay matched.
    this.fileRecycleView = fileRecycleView;
    this.socialBottomLayout = socialBottomLayout;
    this.socialChatImg = socialChatImg;
    this.socialChatImgLayout = socialChatImgLayout;
    this.socialCommentTxt = socialCommentTxt;
    this.socialContentLayout = socialContentLayout;
    this.socialCreateTimeTxt = socialCreateTimeTxt;
    this.socialCreatorImg = socialCreatorImg;
    this.socialCreatorLayout = socialCreatorLayout;
    this.socialCreatorTxt = socialCreatorTxt;
    this.socialFileLayout = socialFileLayout;
    this.socialGalleryAImg = socialGalleryAImg;
    this.socialGalleryAImgLayout = socialGalleryAImgLayout;
    this.socialGalleryAImgMask = socialGalleryAImgMask;
    this.socialGalleryAImgPlay = socialGalleryAImgPlay;
    this.socialGalleryAImgPlayTime = socialGalleryAImgPlayTime;
    this.socialGalleryB1Img1 = socialGalleryB1Img1;
    this.socialGalleryB1Img1Layout = socialGalleryB1Img1Layout;
    this.socialGalleryB1Img1Mask = socialGalleryB1Img1Mask;
    this.socialGalleryB1Img1Play = socialGalleryB1Img1Play;
    this.socialGalleryB1Img1PlayTime = socialGalleryB1Img1PlayTime;
    this.socialGalleryB1Img2 = socialGalleryB1Img2;
    this.socialGalleryB1Img2Layout = socialGalleryB1Img2Layout;
    this.socialGalleryB1Img2Mask = socialGalleryB1Img2Mask;
    this.socialGalleryB1Img2Play = socialGalleryB1Img2Play;
    this.socialGalleryB1Img2PlayTime = socialGalleryB1Img2PlayTime;
    this.socialGalleryB2Img1 = socialGalleryB2Img1;
    this.socialGalleryB2Img1Layout = socialGalleryB2Img1Layout;
    this.socialGalleryB2Img1Mask = socialGalleryB2Img1Mask;
    this.socialGalleryB2Img1Play = socialGalleryB2Img1Play;
    this.socialGalleryB2Img1PlayTime = socialGalleryB2Img1PlayTime;
    this.socialGalleryB2Img2 = socialGalleryB2Img2;
    this.socialGalleryB2Img2Layout = socialGalleryB2Img2Layout;
    this.socialGalleryB2Img2Mask = socialGalleryB2Img2Mask;
    this.socialGalleryB2Img2Play = socialGalleryB2Img2Play;
    this.socialGalleryB2Img2PlayTime = socialGalleryB2Img2PlayTime;
    this.socialGalleryCImg1 = socialGalleryCImg1;
    this.socialGalleryCImg1Layout = socialGalleryCImg1Layout;
    this.socialGalleryCImg1Mask = socialGalleryCImg1Mask;
    this.socialGalleryCImg1Play = socialGalleryCImg1Play;
    this.socialGalleryCImg1PlayTime = socialGalleryCImg1PlayTime;
    this.socialGalleryCImg2 = socialGalleryCImg2;
    this.socialGalleryCImg2Layout = socialGalleryCImg2Layout;
    this.socialGalleryCImg2Mask = socialGalleryCImg2Mask;
    this.socialGalleryCImg2Play = socialGalleryCImg2Play;
    this.socialGalleryCImg2PlayTime = socialGalleryCImg2PlayTime;
    this.socialGalleryCImg3 = socialGalleryCImg3;
    this.socialGalleryCImg3Layout = socialGalleryCImg3Layout;
    this.socialGalleryCImg3Mask = socialGalleryCImg3Mask;
    this.socialGalleryCImg3Play = socialGalleryCImg3Play;
    this.socialGalleryCImg3PlayTime = socialGalleryCImg3PlayTime;
    this.socialGalleryDImg1 = socialGalleryDImg1;
    this.socialGalleryDImg1Layout = socialGalleryDImg1Layout;
    this.socialGalleryDImg1Mask = socialGalleryDImg1Mask;
    this.socialGalleryDImg1Play = socialGalleryDImg1Play;
    this.socialGalleryDImg1PlayTime = socialGalleryDImg1PlayTime;
    this.socialGalleryDImg2 = socialGalleryDImg2;
    this.socialGalleryDImg2Layout = socialGalleryDImg2Layout;
    this.socialGalleryDImg2Mask = socialGalleryDImg2Mask;
    this.socialGalleryDImg2Play = socialGalleryDImg2Play;
    this.socialGalleryDImg2PlayTime = socialGalleryDImg2PlayTime;
    this.socialGalleryDImg3 = socialGalleryDImg3;
    this.socialGalleryDImg3Layout = socialGalleryDImg3Layout;
    this.socialGalleryDImg3Mask = socialGalleryDImg3Mask;
    this.socialGalleryDImg3Play = socialGalleryDImg3Play;
    this.socialGalleryDImg3PlayTime = socialGalleryDImg3PlayTime;
    this.socialGalleryDImg4 = socialGalleryDImg4;
    this.socialGalleryDImg4Layout = socialGalleryDImg4Layout;
    this.socialGalleryDImg4Mask = socialGalleryDImg4Mask;
    this.socialGalleryDImg4Play = socialGalleryDImg4Play;
    this.socialGalleryDImg4PlayTime = socialGalleryDImg4PlayTime;
    this.socialGalleryEImg1 = socialGalleryEImg1;
    this.socialGalleryEImg1Layout = socialGalleryEImg1Layout;
    this.socialGalleryEImg1Mask = socialGalleryEImg1Mask;
    this.socialGalleryEImg1Play = socialGalleryEImg1Play;
    this.socialGalleryEImg1PlayTime = socialGalleryEImg1PlayTime;
    this.socialGalleryEImg2 = socialGalleryEImg2;
    this.socialGalleryEImg2Layout = socialGalleryEImg2Layout;
    this.socialGalleryEImg2Mask = socialGalleryEImg2Mask;
    this.socialGalleryEImg2Play = socialGalleryEImg2Play;
    this.socialGalleryEImg2PlayTime = socialGalleryEImg2PlayTime;
    this.socialGalleryEImg3 = socialGalleryEImg3;
    this.socialGalleryEImg3Layout = socialGalleryEImg3Layout;
    this.socialGalleryEImg3Mask = socialGalleryEImg3Mask;
    this.socialGalleryEImg3Play = socialGalleryEImg3Play;
    this.socialGalleryEImg3PlayTime = socialGalleryEImg3PlayTime;
    this.socialGalleryEImg4 = socialGalleryEImg4;
    this.socialGalleryEImg4Layout = socialGalleryEImg4Layout;
    this.socialGalleryEImg4Mask = socialGalleryEImg4Mask;
    this.socialGalleryEImg4Play = socialGalleryEImg4Play;
    this.socialGalleryEImg4PlayTime = socialGalleryEImg4PlayTime;
    this.socialGalleryEImg5 = socialGalleryEImg5;
    this.socialGalleryEImg5Layout = socialGalleryEImg5Layout;
    this.socialGalleryEImg5Mask = socialGalleryEImg5Mask;
    this.socialGalleryEImg5Play = socialGalleryEImg5Play;
    // These two lines are the only place where the fifth E slot's assignments break the Play and
    // PlayTime pattern; they store the text view and its mask instead.
    this.socialGalleryEImg5Txt = socialGalleryEImg5Txt;
    this.socialGalleryEImg5TxtMask = socialGalleryEImg5TxtMask;
    this.socialGalleryLayout = socialGalleryLayout;
    this.socialGalleryLayoutA = socialGalleryLayoutA;
    this.socialGalleryLayoutB1 = socialGalleryLayoutB1;
    this.socialGalleryLayoutB2 = socialGalleryLayoutB2;
    this.socialGalleryLayoutC = socialGalleryLayoutC;
    this.socialGalleryLayoutD = socialGalleryLayoutD;
    this.socialGalleryLayoutE = socialGalleryLayoutE;
    this.socialLikeImg = socialLikeImg;
    this.socialLikeImgLayout = socialLikeImgLayout;
    this.socialMoreImg = socialMoreImg;
    this.socialMsgContentMoreTxt = socialMsgContentMoreTxt;
    this.socialMsgContentTxt = socialMsgContentTxt;
    this.socialShareImg = socialShareImg;
    this.socialShareImgLayout = socialShareImgLayout;
    this.socialTopLayout = socialTopLayout;
    this.socialUrlPreviewDesTxtRight = socialUrlPreviewDesTxtRight;
    this.socialUrlPreviewFrame = socialUrlPreviewFrame;
    this.socialUrlPreviewImage = socialUrlPreviewImage;
    this.socialUrlPreviewLayout = socialUrlPreviewLayout;
    this.socialUrlPreviewTitleTxt = socialUrlPreviewTitleTxt;
  }

  /**
   * Abstract, so the subclass decides how the view model is stored and how bound expressions are
   * refreshed. getViewModel only reflects what that implementation writes to mViewModel.
   */
  public abstract void setViewModel(@Nullable SocialViewModel viewModel);

  /**
   * Accepts null, which clears the post from the binding. Whatever the subclass does with it,
   * getSocialData returns the mSocialData field directly.
   */
  public abstract void setSocialData(@Nullable PostBean socialData);

  /**
   * Returns the field with no copy and no computation, so a caller gets the same PostBean
   * reference that was last stored, or null.
   */
  @Nullable
  public PostBean getSocialData() {
    return mSocialData;
  }

  /**
   * Returns mViewModel directly, which is null before any setViewModel implementation has assigned
   * it.
   */
  @Nullable
  public SocialViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Most common entry point. It delegates to the four-argument overload with the default binding
   * component, so both produce the same binding for the same inflater, root and flag.
   */
  @NonNull
  public static ItemSocialCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated overload that takes an explicit binding component. It stays because the
   * non-deprecated overloads call it with the default component.
   */
  @Deprecated
  @NonNull
  public static ItemSocialCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.item_social_card and creates the binding for it. With
    // attachToRoot true the new view is added to root; with false, root only supplies layout
    // parameters and the caller must add the view itself.
    return ViewDataBinding.<ItemSocialCardBinding>inflateInternal(inflater, R.layout.item_social_card, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent at all, through the two-argument overload and the default component.
   */
  @NonNull
  public static ItemSocialCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated overload taking a component with no parent; it passes a null root and false.
   */
  @Deprecated
  @NonNull
  public static ItemSocialCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and attachToRoot false, the inflated root has no parent LayoutParams to
    // resolve its layout attributes against. Use the three-argument overload when a parent is at
    // hand, for example a RecyclerView parent with false.
    return ViewDataBinding.<ItemSocialCardBinding>inflateInternal(inflater, R.layout.item_social_card, null, false, component);
  }

  /**
   * Wraps a view that is already inflated instead of inflating a new one. It delegates to the
   * two-argument bind with the default component.
   */
  @NonNull
  public static ItemSocialCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Deprecated overload; the non-deprecated bind reaches it with
   * DataBindingUtil.getDefaultComponent() as the component.
   */
  @Deprecated
  @NonNull
  public static ItemSocialCardBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind returns the general ViewDataBinding type, so the cast is needed. It
    // depends on view coming from R.layout.item_social_card, since that layout id decides which
    // binding class is created.
    return (ItemSocialCardBinding)bind(component, view, R.layout.item_social_card);
  }
}
