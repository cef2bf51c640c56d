// Stand-in for com.android.internal.util.Predicate, a hidden platform interface missing from the SDK jar.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
