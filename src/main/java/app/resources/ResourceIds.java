/*
 * Holds seven integer resource identifiers as named compile-time constants for other code to
 * reference.
 */
package app.resources;

// Exposes resource IDs as public static final ints
public final class ResourceIds {
    /**
     * Values run consecutively, each one above the last; as static final primitives, callers
     * compile them in directly.
     */
    public static final int resourceId1 = 2131624030;
    public static final int resourceId2 = 2131624031;
    public static final int resourceId3 = 2131624032;
    public static final int resourceId4 = 2131624033;
    public static final int resourceId5 = 2131624034;
    public static final int resourceId6 = 2131624035;
    public static final int resourceId7 = 2131624036;

}
