/*
 * Read-only view shared by recommendation rows, covering both category header fields and entry
 * fields.
 */
package com.cymevia.securecomm.ui2.model.data;

public interface IOfficialRecommendData {
    int getCategoryCount();
    String getCategoryTitle();

    int getMemberCount();
    String getPhotoKey();
    String getTitle();

    boolean isGroup();
    boolean isSection();
}
