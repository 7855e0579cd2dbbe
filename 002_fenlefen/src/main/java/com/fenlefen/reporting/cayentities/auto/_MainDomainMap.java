/*
 * An empty base class for MainDomainMap that adds no members.
 */
package com.fenlefen.reporting.cayentities.auto;

public class _MainDomainMap {

}
