/*
 * Composite key class named by @IdClass on Property; its three public fields match Property's @Id
 * fields by name. equals compares all three, and hashCode hashes their concatenation.
 */
package com.fenlefen.kps.storeImpl.jpa;

public class PropertyId {

    public String typeId;

    public String objectId;

    public String name;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PropertyId)) {
            return false;
        }
        return typeId.equals(((PropertyId) other).typeId) && objectId.equals(((PropertyId) other).objectId)
                && name.equals(((PropertyId) other).name);
    }

    @Override
    public int hashCode() {
        // Different triples such as ("ab","c",n) and ("a","bc",n) share a hash yet stay unequal
        // under equals.
        return (typeId + objectId + name).hashCode();
    }
}
