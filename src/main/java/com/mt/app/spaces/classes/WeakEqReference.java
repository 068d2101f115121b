package com.mt.app.spaces.classes;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Слабая ссылка, равенство и хэш которой определяются объектом, на который она ссылается
 * @param <T>
 */
public class WeakEqReference<T> extends WeakReference<T>{

	public WeakEqReference(T referent) {
		super(referent);
	}
	
	public WeakEqReference(T referent, ReferenceQueue<? super T> q) {
		super(referent, q);
	}

	@Override
	public boolean equals(Object o) {
		T t = get();
		return o != null && o instanceof WeakReference && t != null && t.equals(((WeakReference<?>)o).get());
	}

	@Override
	public int hashCode() {
		T t = get();
		// After the referent is collected, the hash falls back to identity, so it can change while
		// the reference sits in a hash set.
		return t != null ? t.hashCode() : super.hashCode();
	}
	
	@Override
	public String toString() {
		T t = get();
		return "WER" + (t != null ? t.toString() : "null") ;
	}
}
