package com.fenlefen.common.apiserver.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method whose pages may run inline scripts: the secure headers filter that
 * allows them is bound to it instead of the strict one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EnableInlineScripting {
}
