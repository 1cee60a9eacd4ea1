/*
 * Holds an object id and an attach object id as strings, extending DefaultData.
 */
package com.cymevia.securecomm.api.account.data;

public class Keep2FileResponseData extends DefaultData {
    private String object_id;
    private String attach_object_id;

    public String getObjectId() {
        return object_id;
    }

    public void setObjectId(String object_id) {
        this.object_id = object_id;
    }

    public String getAttachObjectId() {
        return attach_object_id;
    }

    public void setAttachObjectId(String attach_object_id) {
        this.attach_object_id = attach_object_id;
    }

    /**
     * The labels use objectId and attachObjectId rather than the underscored field names.
     */
    @Override
    public String toString() {
        return "Keep2FileResponseData{" +
                "objectId='" + object_id + '\'' +
                ", attachObjectId='" + attach_object_id + '\'' +
                '}';
    }
}
