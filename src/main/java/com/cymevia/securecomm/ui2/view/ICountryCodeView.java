/*
 * Country code picker view that receives the full list and a recent-use list.
 */
package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.ui2.model.data.CountryCode;

public interface ICountryCodeView extends IBaseView {
    void setData(CountryCode[] data, CountryCode[] recent_data);

}
