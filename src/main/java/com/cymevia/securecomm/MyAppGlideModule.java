package com.cymevia.securecomm;

import com.bumptech.glide.module.AppGlideModule;

/**
 * @see com.cymevia.securecomm.GlideRequests
 * @see com.cymevia.securecomm.GlideOptions
 */
public class MyAppGlideModule extends AppGlideModule {

}
