/*
 * Stand-in for the support library's ArraySet, which no registry serves: a plain Set.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
