/*
 * Checks an identifier by compiling "${id}" as a Unified EL value expression with a fresh factory
 * and context, turning any failure into BadId.
 */
package com.fenlefen.kps.impl;

import com.fenlefen.kps.BadId;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;

import javax.el.ExpressionFactory;

public class Utils {
    public static void validateId(String id) throws BadId {
        ExpressionFactory factory = new ExpressionFactoryImpl();
        SimpleContext context = new SimpleContext();
        try {
            // The expression is only created, never evaluated, so the id need not resolve to
            // anything.
            factory.createValueExpression(context, "${" + id + "}", int.class);
        } catch (Exception e) {
            throw new BadId("Bad EL id: " + id, null);
        }
    }
}
