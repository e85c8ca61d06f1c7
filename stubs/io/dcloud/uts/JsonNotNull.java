// Stand-in for the DCloud UTS runtime (not served by any registry): marks a property that JSON must fill.
package io.dcloud.uts;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JsonNotNull {
}
