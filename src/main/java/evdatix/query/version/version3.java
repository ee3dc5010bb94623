package evdatix.query.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks what was added in the third version of the query service. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface version3 { }
