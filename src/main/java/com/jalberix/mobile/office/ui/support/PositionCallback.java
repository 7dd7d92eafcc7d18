/*
 * Callback that binds an item together with its position.
 */
package com.jalberix.mobile.office.ui.support;

public interface PositionCallback<T> {
    void bind(T item, int position);
}
