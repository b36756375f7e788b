package com.wa.status.saver.videodownload.views;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/*
 * Glide配置
 */
@GlideModule
public final class StatusGlideModule extends AppGlideModule {
}
