package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * Response of the v2 forward endpoint: the files that could not be forwarded. An empty list means
 * all succeeded.
 */
public class ForwardResultDataV2 extends DefaultData {
    private List<String> failList;

    public List<String> getFailList() {
        return failList;
    }
}
