package t3.utils;

import java.util.Collection;

public class ArrayHelpers {

    /**
     * True for a null array or one without elements.
     */
    public static boolean isEmptyOrZeroLength(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * True for a null collection or an empty one.
     */
    public static boolean isEmptyOrZeroLength(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True only for a non-null array holding exactly one element.
     */
    public static boolean hasOneElement(Object[] array) {
        return array != null && array.length == 1;
    }
}
