/* Stand-in for Google Play services' AbstractDataBuffer (play-services-base): the items of a
 * result, readable until release(). */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataBuffer<T> implements Iterable<T> {

    private final List<T> mItems;

    protected AbstractDataBuffer(List<T> items) {
        mItems = new ArrayList<T>(items);
    }

    public T get(int position) {
        return mItems.get(position);
    }

    public void release() {
        mItems.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return mItems.iterator();
    }
}
