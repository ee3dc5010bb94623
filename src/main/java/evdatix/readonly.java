package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a method of a managed interface as a property, read by the PropertyCollector. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface readonly { }
