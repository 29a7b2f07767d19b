package com.mivorio.dev637484.app628912;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Asks for ARGB_8888 decoding, which uses four bytes per pixel.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
