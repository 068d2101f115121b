package com.mt.app.spaces.classes;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Слабая ссылка, равенство и хэш которой определяются объектом, на который она ссылается
 * @param <T>
 */
public class WeakEqReference<T> extends WeakReference<T>{

	private final int hash;

	public WeakEqReference(T referent) {
		super(referent);
		hash = referent != null ? referent.hashCode() : System.identityHashCode(this);
	}
	
	public WeakEqReference(T referent, ReferenceQueue<? super T> q) {
		super(referent, q);
		hash = referent != null ? referent.hashCode() : System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object o) {
		T t = get();
		return this == o || (o != null && o instanceof WeakReference && t != null && t.equals(((WeakReference<?>)o).get()));
	}

	@Override
	public int hashCode() {
		T t = get();
		// After the referent is collected, the hash falls back to the value taken at construction,
		// so the reference can still be found in a hash set.
		return t != null ? t.hashCode() : hash;
	}
	
	@Override
	public String toString() {
		T t = get();
		return "WER" + (t != null ? t.toString() : "null") ;
	}
}
