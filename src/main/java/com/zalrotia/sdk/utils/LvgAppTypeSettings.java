/*
 * Holds the fixed library variant, BASE, which ImageUtils prefixes to app versions.
 */
package com.zalrotia.sdk.utils;

import com.zalrotia.sdk.constants.LibraryVariants;

public class LvgAppTypeSettings
{
	public static final LibraryVariants LIBRARY_VARIANT = LibraryVariants.BASE;
}
