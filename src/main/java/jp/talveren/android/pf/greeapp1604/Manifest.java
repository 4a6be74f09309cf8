/*
 * Holds the application's custom permission name as a constant in a nested class, so code can
 * refer to it without retyping the string.
 */
package jp.talveren.android.pf.greeapp1604;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.talveren.android.pf.greeapp1604.permission.C2D_MESSAGE";
    }
}
