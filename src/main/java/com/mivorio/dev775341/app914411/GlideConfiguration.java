package com.mivorio.dev775341.app914411;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public final void a(f_2 builder) {
		// PREFER_ARGB_8888 favours full 32-bit colour over smaller pixel formats.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
