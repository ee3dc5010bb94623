package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a managed interface: its type name is its @wsdlName, else its simple name. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface managed { }
