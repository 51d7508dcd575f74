/*
 * Holds two integer layout ids as compile-time constants, inlined wherever read.
 */
package app.resources.ids;

public final class LayoutIds {

    public static final int firstLayoutId = 2131427330;
    public static final int secondLayoutId = 2131427345;

}
