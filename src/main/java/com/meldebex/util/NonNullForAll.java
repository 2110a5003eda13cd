package com.meldebex.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

/**
 * Put on a package or class, this makes fields, method returns and parameters inside it non-null
 * by default for JSR-305 checkers.
 */
@Retention(RetentionPolicy.RUNTIME)                     // annotation visible in runtime (useful for frameworks or reflection based unit tests)
@Nonnull                                                // the annotated element cannot generate a null pointer
@TypeQualifierDefault({ElementType.FIELD,
        ElementType.METHOD,
        ElementType.PARAMETER})
public @interface NonNullForAll {
}
