/*
 * Holds a hash id, a used size and a list of KeepServerData entries, extending DefaultData.
 */
package com.cymevia.securecomm.api.account.data;

import java.util.ArrayList;

public class GetKeepListResponseData extends DefaultData {
    private long hash_id;
    private long usingSize;
    private ArrayList<KeepServerData> keep;

    public long getHash_id() {
        return hash_id;
    }

    public void setHash_id(long hash_id) {
        this.hash_id = hash_id;
    }

    public ArrayList<KeepServerData> getKeepList() {
        return keep;
    }

    public void setKeepList(ArrayList<KeepServerData> keep) {
        this.keep = keep;
    }

    /**
     * getSize and setSize read and write the usingSize field.
     */
    public long getSize() {
        return usingSize;
    }

    public void setSize(long usingSize) {
        this.usingSize = usingSize;
    }

    /**
     * The keep list prints through each KeepServerData toString, or as null when unset.
     */
    @Override
    public String toString() {
        return "GetKeepListResponseData{" +
                "usingSize=" + usingSize +
                ", hash_id=" + hash_id +
                ", keep=" + keep +
                '}';
    }
}
