/*
 * Stand-in for Realm's RealmList: the list type of stored list fields.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
