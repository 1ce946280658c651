/*
 * Abstract contract for ordered, index-addressed elements; each implementation decides whether add
 * is supported, and iteration comes from Iterable.
 */
package com.cydenex.datastore;

/**
 * An ordered list of elements.
 */
public abstract class ArrayElement extends DataElement implements Iterable<DataElement> {

	public abstract void add(DataElement element);

	public abstract int size();

	public abstract DataElement get(int index);

	public abstract boolean isEmpty();
}
