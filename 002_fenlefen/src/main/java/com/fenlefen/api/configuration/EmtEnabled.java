package com.fenlefen.api.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Annotation which enables a RESTful endpoint when Engine topology is externally managed
 * @see com.fenlefen.api.configuration.EmtRequestFilter
 */

@NameBinding
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE, ElementType.METHOD })
public @interface EmtEnabled
{
}
