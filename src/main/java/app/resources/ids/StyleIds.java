/*
 * Holds one integer style id as a compile-time constant, inlined wherever read.
 */
package app.resources.ids;

public final class StyleIds {

    public static final int styleId = 2131755008;

}
