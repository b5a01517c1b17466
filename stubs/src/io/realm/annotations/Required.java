// Stand-in for Realm's Java library (io.realm.annotations.Required): marks a field that cannot
// be stored as null; the stand-in's insert refuses a null there.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
