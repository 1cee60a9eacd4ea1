/*
 * Gives callers a binding for item_kanban_card_calendar_title_section, with its titleSection
 * TextView and a KanbanCardItem variable. Overloads without a component argument look up
 * DataBindingUtil.getDefaultComponent() and forward to the deprecated ones, which hand the layout
 * id to ViewDataBinding. The library then constructs the concrete subclass, which passes in
 * titleSection and implements setKanbanCardItem; getKanbanCardItem returns what that setter
 * stored.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the item_kanban_card_calendar_title_section layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemKanbanCardCalendarTitleSectionBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView titleSection;

    @Bindable
    protected com.cymevia.securecomm.ui2.model.data.KanbanCardItem mKanbanCardItem;

    /**
     * Keeps the titleSection view handed over by the subclass; the field is final and never
     * reassigned.
     */
    protected ItemKanbanCardCalendarTitleSectionBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView titleSection) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleSection = titleSection;
    }

    /**
     * The subclass implements this; a null item is allowed.
     */
    public abstract void setKanbanCardItem(@Nullable com.cymevia.securecomm.ui2.model.data.KanbanCardItem kanbanCardItem);

    @Nullable
    public com.cymevia.securecomm.ui2.model.data.KanbanCardItem getKanbanCardItem() {
        return mKanbanCardItem;
    }

    @NonNull
    public static ItemKanbanCardCalendarTitleSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemKanbanCardCalendarTitleSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, the view is returned detached and root only supplies layout
        // params.
        return ViewDataBinding.<ItemKanbanCardCalendarTitleSectionBinding>inflateInternal(inflater, R.layout.item_kanban_card_calendar_title_section, root, attachToRoot, component);
    }

    @NonNull
    public static ItemKanbanCardCalendarTitleSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemKanbanCardCalendarTitleSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemKanbanCardCalendarTitleSectionBinding>inflateInternal(inflater, R.layout.item_kanban_card_calendar_title_section, null, false, component);
    }

    @NonNull
    public static ItemKanbanCardCalendarTitleSectionBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemKanbanCardCalendarTitleSectionBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds only when view is the root of a title_section inflation.
        return (ItemKanbanCardCalendarTitleSectionBinding)bind(component, view, R.layout.item_kanban_card_calendar_title_section);
    }
}
