package com.google.android.gms.common.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play services' data buffer: the entries of one load, released by close().
 */
public abstract class DataBuffer<T> implements Iterable<T> {
  private List<T> mEntries;

  protected DataBuffer(List<T> entries) {
    mEntries = entries;
  }

  public int getCount() {
    return mEntries.size();
  }

  public T get(int position) {
    return mEntries.get(position);
  }

  public void close() {
    mEntries = Collections.emptyList();
  }

  @Override
  public Iterator<T> iterator() {
    return mEntries.iterator();
  }
}
