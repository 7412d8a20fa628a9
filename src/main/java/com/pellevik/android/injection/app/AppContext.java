/*
 * Qualifier that marks a Context as the application one, kept at runtime.
 */
package com.pellevik.android.injection.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface AppContext {
}
