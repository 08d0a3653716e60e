package com.EldeFen.tiktokakimilaku;

/**
 * The attribute arrays that views read, taken from the R class that aapt generates from
 * res/values/attrs.xml.
 */
final class ResourceAttrs {

	static final class styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
