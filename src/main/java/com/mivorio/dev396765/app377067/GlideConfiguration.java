package com.mivorio.dev396765.app377067;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override public final void a(f_2 mBuilder) {
    // Asks Glide to prefer the ARGB_8888 format, which uses four bytes per pixel.
    mBuilder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
