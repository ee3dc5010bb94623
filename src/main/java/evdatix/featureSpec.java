package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A feature switch and the switches it depends on. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface featureSpec {
   String name();
   String[] dependencies() default {};
}
