/*
 * Maps the three library variants to display names and back; the two lookups are not symmetric.
 */
package com.zalrotia.sdk.constants;

import android.util.Log;

public enum LibraryVariants {
    BASE("Zalrotia"), PRO("Zalrotia Pro"), LRS("Zalrotia LRS");

    private static final String BASE_VARIANT = "Zalrotia";
    private static final String PRO_VARIANT = "Zalrotia PRO";
    private static final String LRS_VARIANT = "Zalrotia LRS";

    LibraryVariants(String tag) {
        variant = tag;
    }

    private String variant;

    /**
     * BASE and PRO map to their own names; LRS and null both fall through to the LRS name.
     */
    public static String getVariant(LibraryVariants variant){
        if(variant == BASE){
            return BASE_VARIANT;
        }else if(variant == PRO){
            return PRO_VARIANT;
        }
        return LRS_VARIANT;
    }

    /**
     * Matching ignores case, so "zalrotia pro" gives PRO. Any other string, the LRS name included,
     * gives null, and the argument must be non-null because methods are called on it.
     */
    public static LibraryVariants getVariant(String variantFromConfig) {
        Log.v("LIBRARY_VARIANT", variantFromConfig);
        if (variantFromConfig.equalsIgnoreCase(BASE_VARIANT)) {
            return LibraryVariants.BASE;
        } else if (variantFromConfig.equalsIgnoreCase(PRO_VARIANT)) {
            return LibraryVariants.PRO;
        }
        return null;
    }
}
