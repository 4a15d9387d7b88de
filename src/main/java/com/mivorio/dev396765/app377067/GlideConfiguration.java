/*
 * Registers a Glide module whose only setting makes Glide prefer ARGB_8888 when decoding images;
 * it registers no components.
 */
package com.mivorio.dev396765.app377067;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
  @Override public final void applyOptions(Context context, GlideBuilder mBuilder) {
    mBuilder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override public void registerComponents(Context context, Glide glide) {
  }
}
