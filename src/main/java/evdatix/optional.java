package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member or parameter that may be left unset. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface optional { }
