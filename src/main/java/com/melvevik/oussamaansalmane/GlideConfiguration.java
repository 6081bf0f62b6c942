package com.melvevik.oussamaansalmane;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefer 32-bit ARGB_8888 decoding, trading memory for colour depth.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
