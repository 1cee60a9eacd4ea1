/*
 * Builds a popup-style menu from CustomMenuItem rows. Each add call creates an item and holds it
 * in menuItemList without attaching it, and sortAndAddView then sorts the held items by order and
 * adds them as child views. Item clicks reach the listener, together with the object set through
 * setMessageObject, only when both have been set. Titles that equal one of the delete strings are
 * drawn in the delete text colour.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CustomMenuList extends LinearLayout {

    private MenuItemClickListener mClickListener;
    /**
     * Holds every created item, including those already attached, so it keeps its entries after
     * sortAndAddView runs.
     */
    private List<CustomMenuItem> menuItemList;
    /**
     * Passed unchanged to the listener on each click; while it is null, clicks are ignored.
     */
    private Object messageObject;

    public CustomMenuList(Context context) {
        super(context);
        menuItemList = new LinkedList<>();
    }

    public CustomMenuList(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuItemList = new LinkedList<>();
    }

    public CustomMenuList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        menuItemList = new LinkedList<>();
    }

    public CustomMenuList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        menuItemList = new LinkedList<>();
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        mClickListener = listener;
    }

    public void setMessageObject(Object object) {
        messageObject = object;
    }

    /**
     * groupId and itemId are not used; only the order and title reach the created item.
     */
    public void add(int groupId, int itemId, int order, CharSequence title) {
        add(order, title);
    }

    public void add(int groupId, int itemId, int order, int titleRes) {
        add(order, getContext().getString(titleRes));
    }

    public void add(int order, CharSequence title) {
        CustomMenuItem item = new CustomMenuItem(getContext());
        item.setOrder(order);
        item.setText(title);
        // The listener and message object are read when the click happens, not when the item is
        // added, so they may be set after the items are built. The item is marked selected before
        // the listener is told.
        item.setOnClickListener(view -> {
            if (mClickListener != null && messageObject != null) {
                CustomMenuItem menu = (CustomMenuItem) view;
                menu.setSelected(true);
                mClickListener.onMenuItemClick((CustomMenuItem) view, messageObject);
            }
        });

        // Matching uses equals between the title and the localized string, so a plain String title
        // with the same text gets the delete colour. Both branches apply the same colour.
        if (title.equals(getContext().getString(R.string.btn_delete)) || title.equals(getContext().getString(R.string.menu_admin_delete))) {
            item.getTextView().setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_menu_item_delete));
        } else if (title.equals(getContext().getString(R.string.msg_admin_delete))) {
            item.getTextView().setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_menu_item_delete));
        }
        menuItemList.add(item);
    }

    public void add(int order, int titleRes) {
        add(order, getContext().getString(titleRes));
    }

    /**
     * Returns the order of the most recently added item, not the highest order, and it does not
     * add one. For example, after adding orders 5 and then 2, it returns 2. It returns 0 when the
     * list is empty.
     */
    public int getNextOrder() {
        if (menuItemList != null && menuItemList.size() > 0) {
            return menuItemList.get(menuItemList.size() - 1).getOrder();
        }
        return 0;
    }

    /**
     * Call this once for each built menu. Items stay in menuItemList after they are attached, so a
     * second call would pass views that already have this parent to addView, which rejects them.
     */
    public void sortAndAddView() {
        Collections.sort(menuItemList);
        for (int i = 0; i < menuItemList.size(); i++) {
            addView(menuItemList.get(i));
        }
    }

    public interface MenuItemClickListener {
        /**
         * Nothing in this class calls this method; only onMenuItemClick is fired, from the item
         * click handler.
         */
        void onEmojiFeedbackClick(String emoji, Object obj);

        void onMenuItemClick(CustomMenuItem item, Object obj);
    }
}
