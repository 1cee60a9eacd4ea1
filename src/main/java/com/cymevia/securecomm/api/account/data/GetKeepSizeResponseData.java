package com.cymevia.securecomm.api.account.data;

/**
 * Keep space response: the capacity in GB and the space in use.
 */
public class GetKeepSizeResponseData extends DefaultData {
    private long capacity;
    private long used;

    public long getCapacity() {
        return capacity;
    }

    public long getUsed() {
        return used;
    }

    @Override
    public String toString() {
        return "GetKeepSizeResponseData{" +
                "status=" + getStatus() +
                ", capacity=" + capacity +
                ", used=" + used +
                '}';
    }
}
