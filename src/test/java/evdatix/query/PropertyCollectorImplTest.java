package evdatix.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.query.PropertyCollector.*;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class PropertyCollectorImplTest {
   private final PropertyCollectorImpl pc = new PropertyCollectorImpl();

   static PropertySpec props(String type, String... paths) {
      PropertySpec p = new PropertySpec();
      p.type = new TypeName(type);
      p.all = paths.length == 0;
      p.pathSet = new PropertyPath[paths.length];
      for (int i = 0; i < paths.length; i++) {
         p.pathSet[i] = new PropertyPath(paths[i]);
      }
      return p;
   }

   static ObjectSpec root(ManagedObject obj, boolean skip, SelectionSpec... select) {
      ObjectSpec o = new ObjectSpec();
      o.obj = obj;
      o.skip = skip;
      o.selectSet = select;
      return o;
   }

   static FilterSpec spec(PropertySpec[] props, ObjectSpec... roots) {
      FilterSpec s = new FilterSpec();
      s.propSet = props;
      s.objectSet = roots;
      return s;
   }

   static FilterSpec spec(PropertySpec props, ObjectSpec... roots) {
      return spec(new PropertySpec[] {props}, roots);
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

   static List<Object> objs(ObjectContent[] contents) {
      List<Object> l = new ArrayList<>();
      for (ObjectContent c : contents) {
         l.add(c.obj);
      }
      return l;
   }

   static Map<String, Object> values(ObjectContent c) {
      Map<String, Object> m = new HashMap<>();
      for (DynamicProperty p : c.propSet) {
         m.put(p.name.toString(), p.val.value);
      }
      return m;
   }

   @Test
   public void filtersAreListedUntilDestroyedAndBadPathsAreRefused() throws Exception {
      FilterSpec spec = spec(props("Folder", "name"), root(new Folder.Impl("a"), false));
      Filter f = pc.createFilter(spec, true);
      Filter g = pc.createFilter(spec, false);
      assertArrayEquals(new Filter[] {f, g}, pc.filter());
      assertSame(spec, f.spec());
      assertTrue(f.partialUpdates());
      assertFalse(g.partialUpdates());
      f.destroy();
      assertArrayEquals(new Filter[] {g}, pc.filter());
      try {
         pc.createFilter(spec(props("Folder", "nosuch"), root(new Folder.Impl("a"), false)), false);
         fail();
      } catch (InvalidProperty e) {
         assertArrayEquals(new Filter[] {g}, pc.filter());
      }
   }

   @Test
   public void traversalsReachEachObjectOnceAndNamedSpecsRecurse() throws Exception {
      Folder.Impl c = new Folder.Impl("c");
      Folder.Impl a = new Folder.Impl("a", c);
      Folder.Impl b = new Folder.Impl("b", c);
      c.child = new Folder[] {a};
      Folder.Impl r = new Folder.Impl("r", a, b);
      SelectionSpec again = new SelectionSpec();
      again.name = "walk";
      ObjectContent[] got = pc.retrieveContents(new FilterSpec[] {
            spec(props("Folder", "name"), root(r, true, walk("walk", "Folder", "child", false, again)))});
      assertEquals(List.of(a, c, b), objs(got));
      assertEquals(Map.of("name", "c"), values(got[1]));
      got = pc.retrieveContents(new FilterSpec[] {
            spec(props("Folder", "name"), root(r, false, walk(null, "Folder", "child", true, again)))});
      assertEquals(List.of(r), objs(got));
      assertNull(pc.retrieveContents(new FilterSpec[] {spec(props("PropertyCollector"), root(r, false))}));
   }

   @Test
   public void allAndDottedPathsReadTheCollectorAndItsFilters() throws Exception {
      FilterSpec spec = spec(props("Folder", "name"), root(new Folder.Impl("a"), false));
      Filter f = pc.createFilter(spec, true);
      ObjectContent[] got = pc.retrieveContents(new FilterSpec[] {spec(
            new PropertySpec[] {props("PropertyCollector"), props("PropertyFilter", "spec.objectSet", "partialUpdates")},
            root(pc, false, walk(null, "PropertyCollector", "filter", false)))});
      assertEquals(List.of(pc, f), objs(got));
      assertArrayEquals(new Filter[] {f}, (Filter[]) values(got[0]).get("filter"));
      assertEquals(true, values(got[1]).get("partialUpdates"));
      assertSame(spec.objectSet, values(got[1]).get("spec.objectSet"));
   }

   @Test
   public void aFailingPropertyIsMissingAndAnUnknownPathFailsTheCall() throws Exception {
      Folder.Impl a = new Folder.Impl("a");
      a.size = -1;
      ObjectContent c = pc.retrieveContents(new FilterSpec[] {spec(props("Folder"), root(a, false))})[0];
      assertEquals("a", values(c).get("name"));
      assertEquals(1, c.missingSet.length);
      assertEquals("size", c.missingSet[0].path.toString());
      assertEquals(MethodFault.class, c.missingSet[0].fault.getClass());
      for (String bad : new String[] {"Folder nosuch", "Folder name.nosuch", "PropertyCollector destroy"}) {
         String[] typeAndPath = bad.split(" ");
         try {
            pc.retrieveContents(new FilterSpec[] {spec(props(typeAndPath[0], typeAndPath[1]), root(a, false), root(pc, false))});
            fail(bad);
         } catch (InvalidProperty e) {
            assertEquals(typeAndPath[1], e.getMessage());
         }
      }
   }

   @Test
   public void batchesComeInTurnsAndSpentTokensAreRefused() throws Exception {
      ObjectSpec[] roots = new ObjectSpec[5];
      for (int i = 0; i < roots.length; i++) {
         roots[i] = root(new Folder.Impl("f" + i), false);
      }
      FilterSpec[] specs = {spec(props("Folder", "name"), roots)};
      RetrieveOptions two = new RetrieveOptions();
      two.maxObjects = 2;
      RetrieveResult first = pc.retrievePropertiesEx(specs, two);
      assertEquals(List.of(roots[0].obj, roots[1].obj), objs(first.objects));
      RetrieveResult second = pc.continueRetrievePropertiesEx(first.token);
      assertEquals(List.of(roots[2].obj, roots[3].obj), objs(second.objects));
      RetrieveResult last = pc.continueRetrievePropertiesEx(second.token);
      assertEquals(List.of(roots[4].obj), objs(last.objects));
      assertNull(last.token);
      assertEquals(5, pc.retrievePropertiesEx(specs, null).objects.length);
      String cancelled = pc.retrievePropertiesEx(specs, two).token;
      pc.cancelRetrievePropertiesEx(cancelled);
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
      Filter f = other.createFilter(spec(props("Folder", "name"), root(new Folder.Impl("a"), false)), false);
      assertNull(pc.filter());
      assertArrayEquals(new Filter[] {f}, other.filter());
      other.destroy();
      assertNull(other.filter());
      FilterSpec spec = spec(new PropertySpec[] {props("PropertyCollector"), props("PropertyFilter")},
            root((ManagedObject) other, false), root((ManagedObject) f, false));
      assertNull(pc.retrieveContents(new FilterSpec[] {spec}));
      spec.reportMissingObjectsInResults = true;
      ObjectContent[] got = pc.retrieveContents(new FilterSpec[] {spec});
      assertEquals(List.of(other, f), objs(got));
      for (ObjectContent c : got) {
         assertNull(c.propSet);
         assertEquals("", c.missingSet[0].path.toString());
         assertTrue(c.missingSet[0].fault.getMessage().contains("destroyed"));
      }
   }
}
