// Stand-in for Realm's Java library (io.realm.annotations.PrimaryKey): marks the field whose
// value identifies a stored object; the stand-in keys objects by it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
