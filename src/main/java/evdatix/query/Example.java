/*
 * Runs the collector on itself: one spec selects the collector and, through its filter property,
 * its filters. That spec is then used for plain retrieval, one-object batches, update checks
 * before and after a filter is destroyed, and a path that fails. Results print through show, which
 * renders the collector's result types recursively and prints registered objects by their labels.
 * It ends by reading the release and feature annotations on the product class.
 */
package evdatix.query;

import evdatix.DynamicProperty;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.featureList;
import evdatix.featureSpec;
import evdatix.query.PropertyCollector.*;
import evdatix.releaseList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import product.vSphere;

/** A caller's part: collects the collector's own objects, watches them change, reads the product. **/
public class Example {
   /**
    * Labels for show; filled once the filters exist, so they print as collector, partial, full and
    * spec instead of their default strings.
    */
   static final Map<Object, String> names = new HashMap<>();

   /**
    * Recurses into arrays and nested result types; anything else prints as its label or
    * String.valueOf, so null prints as null and a leave update, which has no changeSet, prints
    * only its kind and object.
    */
   static String show(Object v) {
      return v instanceof Object[] a ? Arrays.stream(a).map(Example::show).toList().toString()
            : v instanceof DynamicProperty p ? p.name + "=" + show(p.val.value)
            : v instanceof Change c ? c.name + "=" + show(c.val.value)
            : v instanceof ObjectContent c ? show(c.obj) + " " + show(c.propSet)
            : v instanceof ObjectUpdate u ? u.kind + " " + show(u.obj) + (u.changeSet == null ? "" : " " + show(u.changeSet))
            : v instanceof FilterUpdate f ? show(f.filter) + ": " + show(f.objectSet)
            : names.getOrDefault(v, String.valueOf(v));
   }

   public static void main(String[] args) throws Exception {
      PropertyCollectorImpl pc = new PropertyCollectorImpl();
      PropertySpec collector = new PropertySpec(), filter = new PropertySpec();
      collector.type = new TypeName("PropertyCollector");
      collector.pathSet = new PropertyPath[] {new PropertyPath("filter")};
      filter.type = new TypeName("PropertyFilter");
      filter.pathSet = new PropertyPath[] {new PropertyPath("spec"), new PropertyPath("partialUpdates")};
      TraversalSpec toFilters = new TraversalSpec();
      toFilters.type = collector.type;
      toFilters.path = collector.pathSet[0];
      FilterSpec spec = new FilterSpec();
      spec.propSet = new PropertySpec[] {collector, filter};
      spec.objectSet = new ObjectSpec[] {new ObjectSpec()};
      spec.objectSet[0].obj = pc;
      spec.objectSet[0].selectSet = new SelectionSpec[] {toFilters};
      FilterSpec[] specs = {spec};
      // Each createFilter first retrieves the spec once, so a bad path would throw here; both
      // filters hold the same spec object.
      Filter partial = pc.createFilter(spec, true), full = pc.createFilter(spec, false);
      names.putAll(Map.of(pc, "collector", partial, "partial", full, "full", spec, "spec"));
      System.out.println("filter(): " + show(pc.filter()));
      System.out.println("retrieveContents: " + show(pc.retrieveContents(specs)));
      RetrieveOptions one = new RetrieveOptions();
      one.maxObjects = 1;
      // With one object per batch, the collector and its two filters come in three batches; the
      // loop ends at the first result without a token.
      for (RetrieveResult r = pc.retrievePropertiesEx(specs, one); r != null; r = r.token == null ? null : pc.continueRetrievePropertiesEx(r.token)) {
         System.out.println("batch: " + show(r.objects));
      }
      UpdateSet updates = pc.checkForUpdates(null);
      System.out.println("updates: " + show(updates.filterSet));
      full.destroy();
      // The previous version is required here; with full gone, the partial filter reports only the
      // collector's changed filter property and full leaving.
      System.out.println("after full.destroy(): " + show(pc.checkForUpdates(updates.version).filterSet));
      PropertyCollector other = pc.createPropertyCollector();
      other.createFilter(spec, false);
      other.destroy();
      System.out.println("second collector destroyed, its filters: " + show(other.filter()));
      // The PropertySpec is shared with the partial filter's spec, so it asks for this path too;
      // retrieveContents fails with the path as message.
      collector.pathSet[0] = new PropertyPath("nosuch");
      try {
         pc.retrieveContents(specs);
      } catch (InvalidProperty e) {
         System.out.println("InvalidProperty: " + e.getMessage());
      }
      String[] releases = vSphere.class.getAnnotation(releaseList.class).value();
      System.out.println(releases.length + " releases, newest " + releases[0] + "; features with dependencies:");
      for (featureSpec f : vSphere.class.getAnnotation(featureList.class).value()) {
         if (f.dependencies().length > 0) {
            System.out.println("  " + f.name() + " " + show(f.dependencies()));
         }
      }
   }
}
