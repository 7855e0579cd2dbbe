package com.fenlefen.kps.impl;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;

/**
 * Lets selectors read a KPS store: the property of a Store value is a primary key, and resolves
 * to the object with that key (through the store's cache), or to null when there is none.
 */
class KPSResolver extends ELResolver {

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!(base instanceof Store) || property == null) {
			return null;
		}
		context.setPropertyResolved(true);
		try {
			return ((Store) base).getCached(property.toString());
		} catch (ObjectNotFound e) {
			return null;
		}
	}

	@Override
	public Class<?> getType(ELContext context, Object base, Object property) {
		if (base instanceof Store) {
			context.setPropertyResolved(true);
			return Object.class;
		}
		return null;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (base instanceof Store) {
			throw new PropertyNotWritableException("KPS objects cannot be written through a selector");
		}
	}

	@Override
	public boolean isReadOnly(ELContext context, Object base, Object property) {
		if (base instanceof Store) {
			context.setPropertyResolved(true);
			return true;
		}
		return false;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext context, Object base) {
		return base instanceof Store ? String.class : null;
	}
}
