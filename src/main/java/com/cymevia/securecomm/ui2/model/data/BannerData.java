package com.cymevia.securecomm.ui2.model.data;

/**
 * One marketing ad from the activity info, parsed by Gson. Callers keep the list and read nothing
 * from it.
 */
public class BannerData {
}
