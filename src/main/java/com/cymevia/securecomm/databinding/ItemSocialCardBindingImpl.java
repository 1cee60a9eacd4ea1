/*
 * Binds the social-post card layout. At construction it walks the inflated view tree once and
 * resolves each of the card's views into a slot of a bindings array, then hands them to the parent
 * binding so callers reach them as fields. The static id table decides which slot each view lands
 * in, and the private constructor reads those slots back by index, so the two must stay in step.
 * The post and view-model setters only store their values, and executeBindings writes no view, so
 * the dirty-flag bookkeeping only records that a bind is pending and then clears it.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Concrete card binding. The mSocialData and mViewModel fields it writes are inherited from the
 * abstract parent, which also holds the public view fields.
 */
public class ItemSocialCardBindingImpl extends ItemSocialCardBinding {

    /**
     * The layout includes no sub-layouts, so mapBindings gets null here and places views from the
     * id table alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Id-to-slot table read by mapBindings: a view whose id is listed here is stored at the given
     * index of the bindings array. Slot 0 is not listed because the constructor reads the root
     * card from it.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 1 to 6 hold the header row (top layout, creator block, creator image and name,
        // time, more icon). Slots 7 to 9 hold the message text block.
        sViewsWithIds.put(R.id.socialTopLayout, 1);
        sViewsWithIds.put(R.id.socialCreatorLayout, 2);
        sViewsWithIds.put(R.id.socialCreatorImg, 3);
        sViewsWithIds.put(R.id.socialCreatorTxt, 4);
        sViewsWithIds.put(R.id.socialCreateTimeTxt, 5);
        sViewsWithIds.put(R.id.socialMoreImg, 6);
        sViewsWithIds.put(R.id.socialContentLayout, 7);
        sViewsWithIds.put(R.id.socialMsgContentTxt, 8);
        sViewsWithIds.put(R.id.socialMsgContentMoreTxt, 9);
        // The gallery takes slots 10 to 102 as groups A (one image), B1 and B2 (two each), C
        // (three), D (four) and E (five). Each image uses five consecutive slots: container,
        // image, mask, play icon and play-time text. For example, group C starts at 39 and its
        // images take 40-44, 45-49 and 50-54.
        sViewsWithIds.put(R.id.socialGalleryLayout, 10);
        sViewsWithIds.put(R.id.socialGalleryLayoutA, 11);
        sViewsWithIds.put(R.id.socialGalleryAImgLayout, 12);
        sViewsWithIds.put(R.id.socialGalleryAImg, 13);
        sViewsWithIds.put(R.id.socialGalleryAImgMask, 14);
        sViewsWithIds.put(R.id.socialGalleryAImgPlay, 15);
        sViewsWithIds.put(R.id.socialGalleryAImgPlayTime, 16);
        sViewsWithIds.put(R.id.socialGalleryLayoutB1, 17);
        sViewsWithIds.put(R.id.socialGalleryB1Img1Layout, 18);
        sViewsWithIds.put(R.id.socialGalleryB1Img1, 19);
        sViewsWithIds.put(R.id.socialGalleryB1Img1Mask, 20);
        sViewsWithIds.put(R.id.socialGalleryB1Img1Play, 21);
        sViewsWithIds.put(R.id.socialGalleryB1Img1PlayTime, 22);
        sViewsWithIds.put(R.id.socialGalleryB1Img2Layout, 23);
        sViewsWithIds.put(R.id.socialGalleryB1Img2, 24);
        sViewsWithIds.put(R.id.socialGalleryB1Img2Mask, 25);
        sViewsWithIds.put(R.id.socialGalleryB1Img2Play, 26);
        sViewsWithIds.put(R.id.socialGalleryB1Img2PlayTime, 27);
        sViewsWithIds.put(R.id.socialGalleryLayoutB2, 28);
        sViewsWithIds.put(R.id.socialGalleryB2Img1Layout, 29);
        sViewsWithIds.put(R.id.socialGalleryB2Img1, 30);
        sViewsWithIds.put(R.id.socialGalleryB2Img1Mask, 31);
        sViewsWithIds.put(R.id.socialGalleryB2Img1Play, 32);
        sViewsWithIds.put(R.id.socialGalleryB2Img1PlayTime, 33);
        sViewsWithIds.put(R.id.socialGalleryB2Img2Layout, 34);
        sViewsWithIds.put(R.id.socialGalleryB2Img2, 35);
        sViewsWithIds.put(R.id.socialGalleryB2Img2Mask, 36);
        sViewsWithIds.put(R.id.socialGalleryB2Img2Play, 37);
        sViewsWithIds.put(R.id.socialGalleryB2Img2PlayTime, 38);
        sViewsWithIds.put(R.id.socialGalleryLayoutC, 39);
        sViewsWithIds.put(R.id.socialGalleryCImg1Layout, 40);
        sViewsWithIds.put(R.id.socialGalleryCImg1, 41);
        sViewsWithIds.put(R.id.socialGalleryCImg1Mask, 42);
        sViewsWithIds.put(R.id.socialGalleryCImg1Play, 43);
        sViewsWithIds.put(R.id.socialGalleryCImg1PlayTime, 44);
        sViewsWithIds.put(R.id.socialGalleryCImg2Layout, 45);
        sViewsWithIds.put(R.id.socialGalleryCImg2, 46);
        sViewsWithIds.put(R.id.socialGalleryCImg2Mask, 47);
        sViewsWithIds.put(R.id.socialGalleryCImg2Play, 48);
        sViewsWithIds.put(R.id.socialGalleryCImg2PlayTime, 49);
        sViewsWithIds.put(R.id.socialGalleryCImg3Layout, 50);
        sViewsWithIds.put(R.id.socialGalleryCImg3, 51);
        sViewsWithIds.put(R.id.socialGalleryCImg3Mask, 52);
        sViewsWithIds.put(R.id.socialGalleryCImg3Play, 53);
        sViewsWithIds.put(R.id.socialGalleryCImg3PlayTime, 54);
        sViewsWithIds.put(R.id.socialGalleryLayoutD, 55);
        sViewsWithIds.put(R.id.socialGalleryDImg1Layout, 56);
        sViewsWithIds.put(R.id.socialGalleryDImg1, 57);
        sViewsWithIds.put(R.id.socialGalleryDImg1Mask, 58);
        sViewsWithIds.put(R.id.socialGalleryDImg1Play, 59);
        sViewsWithIds.put(R.id.socialGalleryDImg1PlayTime, 60);
        sViewsWithIds.put(R.id.socialGalleryDImg2Layout, 61);
        sViewsWithIds.put(R.id.socialGalleryDImg2, 62);
        sViewsWithIds.put(R.id.socialGalleryDImg2Mask, 63);
        sViewsWithIds.put(R.id.socialGalleryDImg2Play, 64);
        sViewsWithIds.put(R.id.socialGalleryDImg2PlayTime, 65);
        sViewsWithIds.put(R.id.socialGalleryDImg3Layout, 66);
        sViewsWithIds.put(R.id.socialGalleryDImg3, 67);
        sViewsWithIds.put(R.id.socialGalleryDImg3Mask, 68);
        sViewsWithIds.put(R.id.socialGalleryDImg3Play, 69);
        sViewsWithIds.put(R.id.socialGalleryDImg3PlayTime, 70);
        sViewsWithIds.put(R.id.socialGalleryDImg4Layout, 71);
        sViewsWithIds.put(R.id.socialGalleryDImg4, 72);
        sViewsWithIds.put(R.id.socialGalleryDImg4Mask, 73);
        sViewsWithIds.put(R.id.socialGalleryDImg4Play, 74);
        sViewsWithIds.put(R.id.socialGalleryDImg4PlayTime, 75);
        sViewsWithIds.put(R.id.socialGalleryLayoutE, 76);
        sViewsWithIds.put(R.id.socialGalleryEImg1Layout, 77);
        sViewsWithIds.put(R.id.socialGalleryEImg1, 78);
        sViewsWithIds.put(R.id.socialGalleryEImg1Mask, 79);
        sViewsWithIds.put(R.id.socialGalleryEImg1Play, 80);
        sViewsWithIds.put(R.id.socialGalleryEImg1PlayTime, 81);
        sViewsWithIds.put(R.id.socialGalleryEImg2Layout, 82);
        sViewsWithIds.put(R.id.socialGalleryEImg2, 83);
        sViewsWithIds.put(R.id.socialGalleryEImg2Mask, 84);
        sViewsWithIds.put(R.id.socialGalleryEImg2Play, 85);
        sViewsWithIds.put(R.id.socialGalleryEImg2PlayTime, 86);
        sViewsWithIds.put(R.id.socialGalleryEImg3Layout, 87);
        sViewsWithIds.put(R.id.socialGalleryEImg3, 88);
        sViewsWithIds.put(R.id.socialGalleryEImg3Mask, 89);
        sViewsWithIds.put(R.id.socialGalleryEImg3Play, 90);
        sViewsWithIds.put(R.id.socialGalleryEImg3PlayTime, 91);
        sViewsWithIds.put(R.id.socialGalleryEImg4Layout, 92);
        sViewsWithIds.put(R.id.socialGalleryEImg4, 93);
        sViewsWithIds.put(R.id.socialGalleryEImg4Mask, 94);
        sViewsWithIds.put(R.id.socialGalleryEImg4Play, 95);
        sViewsWithIds.put(R.id.socialGalleryEImg4PlayTime, 96);
        sViewsWithIds.put(R.id.socialGalleryEImg5Layout, 97);
        sViewsWithIds.put(R.id.socialGalleryEImg5, 98);
        sViewsWithIds.put(R.id.socialGalleryEImg5Mask, 99);
        sViewsWithIds.put(R.id.socialGalleryEImg5Play, 100);
        // The fifth image of group E has no play-time text. In its place are a text mask (101) and
        // a text (102), so the gallery ends at 102.
        sViewsWithIds.put(R.id.socialGalleryEImg5TxtMask, 101);
        sViewsWithIds.put(R.id.socialGalleryEImg5Txt, 102);
        // Slots 103 to 117 cover the file list, the link preview and the bottom action row. 117 is
        // the highest slot, which is why the array below has 118 entries.
        sViewsWithIds.put(R.id.socialFileLayout, 103);
        sViewsWithIds.put(R.id.fileRecycleView, 104);
        sViewsWithIds.put(R.id.socialUrlPreviewFrame, 105);
        sViewsWithIds.put(R.id.socialUrlPreviewLayout, 106);
        sViewsWithIds.put(R.id.socialUrlPreviewImage, 107);
        sViewsWithIds.put(R.id.socialUrlPreviewTitleTxt, 108);
        sViewsWithIds.put(R.id.socialUrlPreviewDesTxtRight, 109);
        sViewsWithIds.put(R.id.socialBottomLayout, 110);
        sViewsWithIds.put(R.id.socialLikeImgLayout, 111);
        sViewsWithIds.put(R.id.socialLikeImg, 112);
        sViewsWithIds.put(R.id.socialChatImgLayout, 113);
        sViewsWithIds.put(R.id.socialChatImg, 114);
        sViewsWithIds.put(R.id.socialShareImgLayout, 115);
        sViewsWithIds.put(R.id.socialShareImg, 116);
        sViewsWithIds.put(R.id.socialCommentTxt, 117);
    }
    /**
     * The root card is taken from slot 0. It has no entry in the id table, so the constructor
     * fetches it separately.
     */
    @NonNull
    private final androidx.cardview.widget.CardView rootCardView;

    /**
     * Resolves all views in one tree walk. The array size 118 is slot 0 for the root plus slots 1
     * to 117 from the table.
     */
    public ItemSocialCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 118, sIncludes, sViewsWithIds));
    }
    /**
     * Passes 0 as the observed-field count because nothing in this layout is observed. The views
     * are then handed over in the parent constructor's parameter order, not slot order: the first
     * argument is slot 104, and slot 102 comes before 101. Adding a view means changing the table,
     * the array size and this argument list together.
     */
    private ItemSocialCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.recyclerview.widget.RecyclerView) bindings[104]
            , (android.widget.RelativeLayout) bindings[110]
            , (android.widget.ImageView) bindings[114]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[113]
            , (android.widget.TextView) bindings[117]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ImageView) bindings[3]
            , (androidx.cardview.widget.CardView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.FrameLayout) bindings[103]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.RelativeLayout) bindings[18]
            , (android.widget.ImageView) bindings[20]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.TextView) bindings[22]
            , (android.widget.ImageView) bindings[24]
            , (android.widget.RelativeLayout) bindings[23]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.ImageView) bindings[26]
            , (android.widget.TextView) bindings[27]
            , (android.widget.ImageView) bindings[30]
            , (android.widget.RelativeLayout) bindings[29]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.TextView) bindings[33]
            , (android.widget.ImageView) bindings[35]
            , (android.widget.RelativeLayout) bindings[34]
            , (android.widget.ImageView) bindings[36]
            , (android.widget.ImageView) bindings[37]
            , (android.widget.TextView) bindings[38]
            , (android.widget.ImageView) bindings[41]
            , (android.widget.RelativeLayout) bindings[40]
            , (android.widget.ImageView) bindings[42]
            , (android.widget.ImageView) bindings[43]
            , (android.widget.TextView) bindings[44]
            , (android.widget.ImageView) bindings[46]
            , (android.widget.RelativeLayout) bindings[45]
            , (android.widget.ImageView) bindings[47]
            , (android.widget.ImageView) bindings[48]
            , (android.widget.TextView) bindings[49]
            , (android.widget.ImageView) bindings[51]
            , (android.widget.RelativeLayout) bindings[50]
            , (android.widget.ImageView) bindings[52]
            , (android.widget.ImageView) bindings[53]
            , (android.widget.TextView) bindings[54]
            , (android.widget.ImageView) bindings[57]
            , (android.widget.RelativeLayout) bindings[56]
            , (android.widget.ImageView) bindings[58]
            , (android.widget.ImageView) bindings[59]
            , (android.widget.TextView) bindings[60]
            , (android.widget.ImageView) bindings[62]
            , (android.widget.RelativeLayout) bindings[61]
            , (android.widget.ImageView) bindings[63]
            , (android.widget.ImageView) bindings[64]
            , (android.widget.TextView) bindings[65]
            , (android.widget.ImageView) bindings[67]
            , (android.widget.RelativeLayout) bindings[66]
            , (android.widget.ImageView) bindings[68]
            , (android.widget.ImageView) bindings[69]
            , (android.widget.TextView) bindings[70]
            , (android.widget.ImageView) bindings[72]
            , (android.widget.RelativeLayout) bindings[71]
            , (android.widget.ImageView) bindings[73]
            , (android.widget.ImageView) bindings[74]
            , (android.widget.TextView) bindings[75]
            , (android.widget.ImageView) bindings[78]
            , (android.widget.RelativeLayout) bindings[77]
            , (android.widget.ImageView) bindings[79]
            , (android.widget.ImageView) bindings[80]
            , (android.widget.TextView) bindings[81]
            , (android.widget.ImageView) bindings[83]
            , (android.widget.RelativeLayout) bindings[82]
            , (android.widget.ImageView) bindings[84]
            , (android.widget.ImageView) bindings[85]
            , (android.widget.TextView) bindings[86]
            , (android.widget.ImageView) bindings[88]
            , (android.widget.RelativeLayout) bindings[87]
            , (android.widget.ImageView) bindings[89]
            , (android.widget.ImageView) bindings[90]
            , (android.widget.TextView) bindings[91]
            , (android.widget.ImageView) bindings[93]
            , (android.widget.RelativeLayout) bindings[92]
            , (android.widget.ImageView) bindings[94]
            , (android.widget.ImageView) bindings[95]
            , (android.widget.TextView) bindings[96]
            , (android.widget.ImageView) bindings[98]
            , (android.widget.RelativeLayout) bindings[97]
            , (android.widget.ImageView) bindings[99]
            , (android.widget.ImageView) bindings[100]
            , (android.widget.TextView) bindings[102]
            , (android.widget.ImageView) bindings[101]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[39]
            , (android.widget.LinearLayout) bindings[55]
            , (android.widget.LinearLayout) bindings[76]
            , (android.widget.ImageView) bindings[112]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[111]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[116]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[115]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[109]
            , (androidx.cardview.widget.CardView) bindings[105]
            , (android.widget.ImageView) bindings[107]
            , (android.widget.LinearLayout) bindings[106]
            , (android.widget.TextView) bindings[108]
            );
        // The cast requires the layout root to be a CardView; any other root type throws here.
        this.rootCardView = (androidx.cardview.widget.CardView) bindings[0];
        // Clears the tag that mapBindings used to find the root, which leaves the view's tag free
        // for other uses.
        this.rootCardView.setTag(null);
        // Registers this binding on the root view so the library can find the binding again from
        // that view.
        setRootTag(root);
        // Marks the first bind as pending. Until this call, mDirtyFlags still holds all ones from
        // its initializer.
        invalidateAll();
    }

    /**
     * Sets only bit 2 (0x4), the flag that stands for no variable, so a bind is pending even when
     * no post or view model has been set. requestRebind then schedules it.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Returns true while any dirty bit remains set, which is from construction or invalidateAll
     * until the next executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Routes a variable by id: 14 goes to setSocialData and 18 goes to setViewModel. Each value is
     * cast to its type, so an object of the wrong class throws ClassCastException. Any other id
     * returns false and changes nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (14 == variableId) {
            setSocialData((com.cymevia.securecomm.db.data.PostBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SocialViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the post and nothing more. No dirty bit is set and no rebind is requested, and
     * executeBindings does not read this field.
     */
    public void setSocialData(@Nullable com.cymevia.securecomm.db.data.PostBean SocialData) {
        this.mSocialData = SocialData;
    }

    /**
     * Like setSocialData, this stores the view model and triggers nothing else.
     */
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SocialViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    /**
     * The observed-field count is 0, so no field is registered for change events, and this returns
     * false for every call.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Updates no view. It only clears the dirty bits under the lock, so hasPendingBindings turns
     * false after each bind.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): socialData
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
