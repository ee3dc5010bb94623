package product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import evdatix.featureList;
import evdatix.featureSpec;
import evdatix.releaseList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class FeatureListTest {
   @Test
   public void releasesAndFeaturesAreReadAtRunTime() {
      String[] releases = vSphere.class.getAnnotation(releaseList.class).value();
      assertEquals(25, releases.length);
      assertEquals("7.0.3.0", releases[0]);
      Map<String, String[]> features = new HashMap<>();
      for (featureSpec f : vSphere.class.getAnnotation(featureList.class).value()) {
         features.put(f.name(), f.dependencies());
      }
      assertEquals(102, features.size());
      assertArrayEquals(new String[] {"LiveUpdate"}, features.get("NsxLiveUpdate"));
      assertArrayEquals(new String[0], features.get("LiveUpdate"));
   }
}
