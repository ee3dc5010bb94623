package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a data class: a value passed to and from managed objects. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface data { }
