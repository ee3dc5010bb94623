package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A product's releases, newest first. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface releaseList {
   String[] value();
}
