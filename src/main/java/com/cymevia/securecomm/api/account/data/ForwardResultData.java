package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * Forward response: the files that could not be forwarded. An empty list means all succeeded.
 */
public class ForwardResultData extends DefaultData {
    private List<String> failList;

    public List<String> getFailList() {
        return failList;
    }
}
