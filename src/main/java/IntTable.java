/**
 * Holds the single shared value 11 in a public array.
 */
public final class IntTable {
    public static final int[] values;

    static {
        values = new int[]{
                11
        };
    }


}
