/*
 * An ArrayList that keeps at most one copy of an element when adding. A repeated element has its
 * old copy removed, then goes to the end or to the given index. References count as equal when
 * they point to the same object, and other elements use equals. set and the constructors do no
 * such check.
 */
package com.mt.app.spaces.classes;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class SetList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 6748131356826774099L;

    public SetList() {
        super();
    }

    public SetList(Collection<? extends E> c) {
        super(c);
    }

    public SetList(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public boolean add(E element) {
        boolean result;
        if (element instanceof Reference)
            removeReferenceDup((Reference)element);
        else
            if (contains(element))
                remove(element);
        // Example: adding a to [a, b, c] gives [b, c, a].
        result = super.add(element);
        return result;
    }

    @Override
    public void add(int index, E element) {
        // The old copy is removed before inserting, so elements after it have already shifted by
        // one when index is applied, and an index past the shortened end adds at the end.
        if (element instanceof Reference)
            removeReferenceDup((Reference)element);
        else
            if (contains(element))
                remove(element);
        super.add(Math.min(index, size()), element);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Each element of c is checked only against the list, not against the rest of c, so addAll
        // of [x, x] adds both copies.
        for (E element : c) {
            if (element instanceof Reference)
                removeReferenceDup((Reference)element);
            else
                if (contains(element))
                    remove(element);
        }
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        for (E element : c) {
            if (element instanceof Reference)
                removeReferenceDup((Reference)element);
            else
                if (contains(element))
                    remove(element);
        }
        // Like add(int, E), an index past the shortened end appends.
        return super.addAll(Math.min(index, size()), c);
    }

    // drops references that point to the same referent
    private void removeReferenceDup(Reference reference) {
        // Referents are compared by identity. A cleared reference has a null referent, so adding
        // one removes every cleared reference already in the list.
        Object referent = reference.get();
        for (Iterator<E> iterator = iterator(); iterator.hasNext(); ) {
            Object object = iterator.next();
            if (object != null && object instanceof Reference && ((Reference) object).get() == referent)
                iterator.remove();
        }
    }
}
