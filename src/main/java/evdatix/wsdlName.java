package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The name of a type or method on the wire, where it differs from the Java name. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface wsdlName {
   String value();
}
