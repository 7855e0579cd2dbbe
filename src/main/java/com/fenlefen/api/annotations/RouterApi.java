package com.fenlefen.api.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a REST resource that the node manager's router relays to a gateway instance; with
 * {@link Instance#ANY} the call may go to any instance rather than the one named.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RouterApi {
    enum Instance { SPECIFIC, ANY }

    Instance instance() default Instance.SPECIFIC;
}
