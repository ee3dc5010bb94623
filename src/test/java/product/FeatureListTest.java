/*
 * Reads the release and feature annotations on vSphere by reflection and checks their counts,
 * first release and two dependency lists.
 */
package product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import evdatix.featureList;
import evdatix.featureSpec;
import evdatix.releaseList;
import org.junit.Test;

public class FeatureListTest {
   @Test
   public void releasesAndFeaturesAreReadAtRunTime() {
      // getAnnotation yields null unless the annotation is kept at run time, so this line would
      // throw first.
      String[] releases = vSphere.class.getAnnotation(releaseList.class).value();
      assertEquals(25, releases.length);
      assertEquals("7.0.3.0", releases[0]);
      featureSpec[] features = vSphere.class.getAnnotation(featureList.class).value();
      assertEquals(102, features.length);
      assertArrayEquals(new String[] {"LiveUpdate"}, features[45].dependencies());
      assertArrayEquals(new String[0], features[44].dependencies());
   }
}
