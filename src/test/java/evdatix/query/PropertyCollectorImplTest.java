/*
 * JUnit tests run each case against a fresh collector, using Folder.Impl trees, often cyclic, and
 * the collector and its filters themselves as the objects read. Helpers build a FilterSpec from a
 * compact type-and-path string plus root and traversal specs. Results are rendered as text holding
 * each object's label, properties and first missing path, so a whole result is checked against one
 * string.
 */
package evdatix.query;

import static org.junit.Assert.*;

import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.query.PropertyCollector.*;
import java.util.Arrays;
import org.junit.Test;

public class PropertyCollectorImplTest {
   private final PropertyCollectorImpl pc = new PropertyCollectorImpl();

   /** One FilterSpec with a PropertySpec for each "Type path..." in types (a type alone takes all) and roots. **/
   static FilterSpec[] specs(String types, ObjectSpec... roots) {
      FilterSpec s = new FilterSpec();
      s.propSet = Arrays.stream(types.split(", ")).map(t -> {
         PropertySpec p = new PropertySpec();
         p.type = new TypeName(t.split(" ")[0]);
         p.all = !t.contains(" ");
         p.pathSet = Arrays.stream(t.split(" ")).skip(1).map(PropertyPath::new).toArray(PropertyPath[]::new);
         return p;
      }).toArray(PropertySpec[]::new);
      s.objectSet = roots;
      return new FilterSpec[] {s};
   }

   static ObjectSpec root(Object obj, boolean skip, SelectionSpec... select) {
      ObjectSpec o = new ObjectSpec();
      // The cast requires every root to implement ManagedObject.
      o.obj = (ManagedObject) obj;
      o.skip = skip;
      o.selectSet = select;
      return o;
   }

   static TraversalSpec walk(String name, String type, String path, boolean skip, SelectionSpec... select) {
      TraversalSpec t = new TraversalSpec();
      t.name = name;
      t.type = new TypeName(type);
      t.path = new PropertyPath(path);
      t.skip = skip;
      t.selectSet = select;
      return t;
   }

   /**
    * Folders print their current name, so a renamed or nulled folder prints as the new value, such
    * as B or null.
    */
   static String label(Object o) {
      return o instanceof Folder f ? f.name() : o instanceof Filter ? "filter" : "pc";
   }

   /** Each object's label, properties and missing properties, as text. **/
   static String text(ObjectContent[] contents) {
      StringBuilder s = new StringBuilder();
      for (ObjectContent c : contents) {
         s.append(label(c.obj));
         for (DynamicProperty p : c.propSet == null ? new DynamicProperty[0] : c.propSet) {
            // Array values print as their length, such as filter=2.
            s.append(' ').append(p.name).append('=').append(p.val.value instanceof Object[] a ? a.length : p.val.value);
         }
         // Only the first missing path is printed; contents must not be null, so null results are
         // asserted directly.
         s.append(c.missingSet == null ? "; " : " missing '" + c.missingSet[0].path + "'; ");
      }
      return s.toString();
   }

   /** Each object update's kind, label, changes and missing properties, as text. **/
   static String text(UpdateSet set) {
      StringBuilder s = new StringBuilder();
      for (FilterUpdate f : set.filterSet) {
         for (ObjectUpdate u : f.objectSet) {
            s.append(u.kind).append(' ').append(label(u.obj));
            for (Change c : u.changeSet == null ? new Change[0] : u.changeSet) {
               s.append(' ').append(c.name).append(c.op == Change.Op.assign ? "=" + c.val.value : " removed");
            }
            // Only the first missing path is printed, and filter-level missing objects are not
            // printed at all.
            s.append(u.missingSet == null ? "; " : " missing " + u.missingSet[0].path + "; ");
         }
      }
      return s.toString();
   }

   @Test
   public void filtersAreListedUntilDestroyedAndReadAsManagedObjects() throws Exception {
      FilterSpec spec = specs("Folder name", root(new Folder.Impl("a"), false))[0];
      Filter f = pc.createFilter(spec, true);
      Filter g = pc.createFilter(spec, false);
      assertArrayEquals(new Filter[] {f, g}, pc.filter());
      // A traversal from pc reads both filters as managed objects; spec.objectSet reads a field of
      // the FilterSpec data object, and properties print in sorted path order.
      assertEquals("pc filter=2; filter partialUpdates=true spec.objectSet=1; filter partialUpdates=false spec.objectSet=1; ",
            text(pc.retrieveContents(specs("PropertyCollector, PropertyFilter spec.objectSet partialUpdates",
                  root(pc, false, walk(null, "PropertyCollector", "filter", false))))));
      f.destroy();
      try {
         // The bad spec fails before a filter is added, so only g remains after f's destruction.
         pc.createFilter(specs("Folder nosuch", root(new Folder.Impl("a"), false))[0], false);
         fail();
      } catch (InvalidProperty e) {
         assertArrayEquals(new Filter[] {g}, pc.filter());
      }
   }

   @Test
   public void traversalsReachEachObjectOnceAndNamedSpecsRecurse() throws Exception {
      Folder.Impl c = new Folder.Impl("c");
      Folder.Impl a = new Folder.Impl("a", c);
      Folder.Impl r = new Folder.Impl("r", a, new Folder.Impl("b", c));
      // Closes the cycle c to a to c; b also leads to c.
      c.child = new Folder[] {a};
      SelectionSpec again = new SelectionSpec();
      again.name = "walk";
      // Root r is skipped; walk reaches its children and, through the spec named walk, theirs.
      // Traced: a, then c under a, whose child a is already applied, then b, whose c is already
      // reached, giving a, c, b.
      FilterSpec[] specs = specs("Folder name", root(r, true, walk("walk", "Folder", "child", false, again)));
      assertEquals("a name=a; c name=c; b name=b; ", text(pc.retrieveContents(specs)));
      // The traversal is now unnamed and skipped, so the name walk resolves to nothing and only
      // the root r is selected.
      specs[0].objectSet = new ObjectSpec[] {root(r, false, walk(null, "Folder", "child", true, again))};
      assertEquals("r name=r; ", text(pc.retrieveContents(specs)));
      // No PropertySpec names Folder, so nothing is selected and the result is null.
      assertNull(pc.retrieveContents(specs("PropertyCollector", specs[0].objectSet)));
   }

   @Test
   public void aFailingPropertyIsMissingAndAnUnknownPathFailsTheCall() throws Exception {
      Folder.Impl a = new Folder.Impl("a");
      a.size = -1;
      ObjectContent[] got = pc.retrieveContents(specs("Folder", root(a, false)));
      // all reads child, name and size in sorted order; size throws for a negative value and
      // becomes missing.
      assertEquals("a child=0 name=a missing 'size'; ", text(got));
      assertEquals(MethodFault.class, got[0].missingSet[0].fault.getClass());
      // An unknown method, an unknown field on the String name, and a method that is not
      // @readonly; root pc gives the PropertyCollector spec an object to read.
      for (String bad : new String[] {"Folder nosuch", "Folder name.nosuch", "PropertyCollector destroy"}) {
         try {
            pc.retrieveContents(specs(bad, root(a, false), root(pc, false)));
            fail(bad);
         } catch (InvalidProperty e) {
            assertTrue(bad.endsWith(" " + e.getMessage()));
         }
      }
   }

   @Test
   public void batchesComeInTurnsAndSpentTokensAreRefused() throws Exception {
      ObjectSpec[] roots = new ObjectSpec[5];
      for (int i = 0; i < roots.length; i++) {
         roots[i] = root(new Folder.Impl("f" + i), false);
      }
      FilterSpec[] specs = specs("Folder name", roots);
      RetrieveOptions two = new RetrieveOptions();
      two.maxObjects = 2;
      RetrieveResult first = pc.retrievePropertiesEx(specs, two);
      assertEquals("f0 name=f0; f1 name=f1; ", text(first.objects));
      RetrieveResult second = pc.continueRetrievePropertiesEx(first.token);
      assertEquals("f2 name=f2; f3 name=f3; ", text(second.objects));
      RetrieveResult last = pc.continueRetrievePropertiesEx(second.token);
      // Five objects in batches of two give 2, 2 and 1; the last batch has no token.
      assertEquals("f4 name=f4; null", text(last.objects) + last.token);
      assertEquals(5, pc.retrievePropertiesEx(specs, null).objects.length);
      String cancelled = pc.retrievePropertiesEx(specs, two).token;
      pc.cancelRetrievePropertiesEx(cancelled);
      // A spent token, a cancelled one and an unknown one are refused with the token as message.
      for (String token : new String[] {first.token, cancelled, "unknown"}) {
         try {
            pc.continueRetrievePropertiesEx(token);
            fail(token);
         } catch (InvalidProperty e) {
            assertEquals(token, e.getMessage());
         }
      }
   }

   @Test
   public void aDestroyedCollectorAndItsFiltersAreMissingObjects() throws Exception {
      PropertyCollector other = pc.createPropertyCollector();
      Filter f = other.createFilter(specs("Folder name", root(new Folder.Impl("a"), false))[0], false);
      // Filters belong to their own collector; an empty list reads as null.
      assertNull(pc.filter());
      assertArrayEquals(new Filter[] {f}, other.filter());
      other.destroy();
      assertNull(other.filter());
      FilterSpec[] specs = specs("PropertyCollector, PropertyFilter", root(other, false), root(f, false));
      // Both roots are destroyed, and without reportMissingObjectsInResults nothing at all is
      // selected.
      assertNull(pc.retrieveContents(specs));
      specs[0].reportMissingObjectsInResults = true;
      ObjectContent[] got = pc.retrieveContents(specs);
      assertEquals("pc missing ''; filter missing ''; ", text(got));
      assertTrue(got[1].missingSet[0].fault.getMessage().contains("destroyed"));
   }

   @Test
   public void updatesReportEnterModifyAndLeaveAcrossVersions() throws Exception {
      Folder.Impl b = new Folder.Impl("b");
      Folder.Impl a = new Folder.Impl("a", b);
      Filter f = pc.createFilter(specs("Folder name", root(a, false, walk(null, "Folder", "child", false)))[0], true);
      UpdateSet set = pc.checkForUpdates(null);
      assertSame(f, set.filterSet[0].filter);
      // A null version reports every selected object as enter, in reached order.
      assertEquals("enter a name=a; enter b name=b; ", text(set));
      b.name = "B";
      set = pc.checkForUpdates(set.version);
      // Only b changed, and it prints by its new name.
      assertEquals("modify B name=B; ", text(set));
      a.child = new Folder[0];
      set = pc.checkForUpdates(set.version);
      // Emptying a's children makes b leave, with no change set.
      assertEquals("leave B; ", text(set));
      // Nothing changed, so the result is null and the version stays valid.
      assertNull(pc.checkForUpdates(set.version));
   }

   @Test
   public void partialAndFullUpdatesReportFailuresAndMissingObjectsOnce() throws Exception {
      Folder.Impl a = new Folder.Impl("a");
      PropertyCollector other = pc.createPropertyCollector();
      // Two filters on one spec, partial and full; other's filter property is null, so it enters
      // with no properties.
      FilterSpec spec = specs("Folder name size, PropertyCollector filter", root(a, false), root(other, false))[0];
      pc.createFilter(spec, true);
      pc.createFilter(spec, false);
      // The empty version resets like null.
      UpdateSet set = pc.checkForUpdates("");
      a.size = 2;
      set = pc.checkForUpdates(set.version);
      // The partial filter lists only size; the full one lists name too.
      assertEquals("modify a size=2; modify a name=a size=2; ", text(set));
      a.name = null;
      a.size = -1;
      set = pc.checkForUpdates(set.version);
      // In both filters name is removed, and the failing size gives no change but a missing entry.
      assertEquals("modify null name removed missing size; modify null name removed missing size; ", text(set));
      other.destroy();
      set = pc.checkForUpdates(set.version);
      // Destroying other makes it a missing root: it leaves each filter and appears in the filter
      // update's missingSet.
      assertEquals("leave pc; leave pc; ", text(set));
      assertSame(other, set.filterSet[1].missingSet[0].obj);
      // Missing roots are reported once, so nothing remains.
      assertNull(pc.checkForUpdates(set.version));
   }

   @Test
   public void truncatedSetsGoOnWithTheNewVersionAndOtherVersionsAreRefused() throws Exception {
      pc.createFilter(specs("Folder name", root(new Folder.Impl("a"), false), root(new Folder.Impl("b"), false))[0], true);
      WaitOptions one = new WaitOptions();
      one.maxObjectUpdates = 1;
      UpdateSet first = pc.waitForUpdatesEx(null, one);
      // With one update allowed, b is held back and the set is truncated.
      assertEquals("enter a name=a; true", text(first) + first.truncated);
      UpdateSet second = pc.waitForUpdatesEx(first.version, one);
      assertEquals("enter b name=b; false", text(second) + second.truncated);
      // After the second set the first version is stale.
      for (String version : new String[] {first.version, "unknown"}) {
         try {
            pc.checkForUpdates(version);
            fail(version);
         } catch (InvalidCollectorVersion e) {
            assertEquals(version, e.getMessage());
         }
      }
   }

   /** Runs r on another thread once this one waits. **/
   static void later(Runnable r) {
      // Spins until the caller enters a timed wait, which waitForUpdatesEx reaches through its
      // bounded poll wait even without options.
      Thread caller = Thread.currentThread();
      new Thread(() -> {
         while (caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
         }
         r.run();
      }).start();
   }

   @Test(timeout = 10000)
   public void waitsEndOnAChangeFromAnotherThreadOnCancelOrAfterMaxWaitSeconds() throws Exception {
      Folder.Impl a = new Folder.Impl("a");
      pc.createFilter(specs("Folder name", root(a, false))[0], true);
      String version = pc.waitForUpdates(null).version;
      // Property changes do not notify, so the waiter finds this one on its next poll.
      later(() -> a.name = "b");
      UpdateSet set = pc.waitForUpdates(version);
      assertEquals("modify b name=b; ", text(set));
      later(pc::cancelWaitForUpdates);
      // With null options only the cancel can end this wait.
      assertNull(pc.waitForUpdatesEx(set.version, null));
      WaitOptions second = new WaitOptions();
      second.maxWaitSeconds = 1;
      long start = System.currentTimeMillis();
      assertNull(pc.waitForUpdatesEx(set.version, second));
      // No change occurs, so the call returns null only after the one-second deadline.
      assertTrue(System.currentTimeMillis() - start >= 1000);
   }
}
