/*
 * Runtime-retained annotation that lists a product's feature switches as featureSpec entries.
 */
package evdatix;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A product's feature switches. **/
@Retention(RetentionPolicy.RUNTIME)
public @interface featureList {
   featureSpec[] value();
}
