/*
 * Compares dotted numeric version strings. The two-argument compareVersion returns -1, 0, 1 or -2
 * for non-numeric input. The three-argument overload maps that result onto a comparison operator
 * name.
 */
package jp.talveren.android.pf.greeapp1604;

/**
 * TRAプロジェクトの独自のツールingパッケージ。
 */
public class TraAndroidUtil {

    /**
     * バージョンを比較する。
     * @param v1 比較するバージョン.
     * @param v2 比較するバージョン.
     * @param operator 判定演算子. ">","<","<=",">="
     * @return 指定の演算子での比較ができるか。
     */
    public static boolean compareVersion(String v1, String v2, String operator) {

        // A result of -2 matches no branch, so every operator returns false when either version
        // has a non-numeric part.
        int compare = compareVersion(v1, v2);
        if (compare == -1) {
            if (operator.equals("<") || operator.equals("<=") || operator.equals("!=")
                    || operator.equals("<>") || operator.equals("lt") || operator.equals("le")
                    || operator.equals("ne")) {
                return true;
            }
        } else if (compare == 0) {
            if (operator.equals("<=") || operator.equals(">=") || operator.equals("=")
                    || operator.equals("==") || operator.equals("le") || operator.equals("ge")
                    || operator.equals("eq")) {
                return true;
            }
        } else if (compare == 1) {
            if (operator.equals(">") || operator.equals(">=") || operator.equals("!=")
                    || operator.equals("<>") || operator.equals("gt") || operator.equals("ge")
                    || operator.equals("ne")) {
                return true;
            }
        }
        // An unrecognized operator string also lands here and returns false.
        return false;
    }

    /**
     * バージョンを比較する。 v1がv2より大きい場合は1, v1がv2より小さい場合は-1, 両方同じは0を返却する。
     * 区切りの数が違う場合、足りない部分は0として比較する。数値でない部分があれば-2を返却する。
     *
     * @param v1 比較するバージョン.
     * @param v2 比較するバージョン.
     * @return 上記の結果.
     */
    public static int compareVersion(String v1, String v2) {
        // Segments are compared left to right as ints, and the first difference decides. For
        // example, "1.2" vs "1.10" compares 1=1 and then 2<10, giving -1.
        String[] str1Ary = v1.split("\\.");
        String[] str2Ary = v2.split("\\.");
        try {
            for (int i = 0; i < Math.max(str1Ary.length, str2Ary.length); i++) {
                // A missing segment counts as 0, so "1.0" and "1" compare equal.
                int val1 = i < str1Ary.length ? Integer.parseInt(str1Ary[i]) : 0;
                int val2 = i < str2Ary.length ? Integer.parseInt(str2Ary[i]) : 0;
                if (val1 < val2) {
                    return -1;
                } else if (val1 > val2) {
                    return 1;
                }
            }
            return 0; // 一致。

        } catch (NumberFormatException e) {
            // 数値でない文字列が混入していた場合。
        }
        // Reached only through NumberFormatException: from an empty segment as in "1..2", a
        // letter, or a number outside int range.
        return -2;
    }
}
