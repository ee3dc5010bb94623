package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The privilege that a call or property needs. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface privilege {
   String value();
}
