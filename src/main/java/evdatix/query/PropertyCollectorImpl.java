/*
 * Answers property queries over managed objects by reflection: a FilterSpec names root objects,
 * traversals that follow object-valued properties to further objects, and per-type property paths
 * to read. Retrieval runs select and content directly, optionally cut into token-addressed
 * batches. A filter keeps its FilterSpec; on each update check, changes reselects every live
 * filter's objects and compares them with the contents that filter last reported. Versions and
 * batch tokens come from one counter, and the filter state, batches and version are guarded by the
 * collector's monitor, which waiting calls release while they poll.
 */
package evdatix.query;

import evdatix.Any;
import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.PropertyPath;
import evdatix.managed;
import evdatix.readonly;
import evdatix.wsdlName;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The PropertyCollector: collects the properties of managed objects, read by reflection
 * from the @readonly methods of their @managed interface.
 **/
public class PropertyCollectorImpl implements PropertyCollector, ManagedObject {
   /**
    * Copy-on-write so filter() can read without the lock and destroy() can let each filter remove
    * itself during the iteration.
    */
   private final List<FilterImpl> filters = new CopyOnWriteArrayList<>();
   /**
    * Remaining batches keyed by continuation token; a token is removed when used, so it works
    * once.
    */
   private final Map<String, Iterator<List<ObjectContent>>> batches = new HashMap<>();
   /**
    * Sentinel for a property whose read threw, so update can tell a failure from a null or a real
    * value.
    */
   private static final Object FAILED = new Object();
   /**
    * Volatile because select in any collector reads it without this collector's lock to decide
    * that a root is missing.
    */
   private volatile boolean destroyed;
   /**
    * Feeds both batch tokens and update versions, so each string handed out differs from all
    * earlier ones.
    */
   private int serial;
   /**
    * Count of cancel calls; a waiter returns null once the count differs from what it saw on
    * entry.
    */
   private int cancels;
   /**
    * The last version returned by changes; null until a first update set has been produced.
    */
   private String version;

   /**
    * Null, not an empty array, once no filter is live.
    */
   public Filter[] filter() {
      return array(filters, new Filter[0]);
   }

   public Filter createFilter(FilterSpec spec, boolean partialUpdates) throws InvalidProperty {
      // Retrieving once validates the spec, so an unknown path throws InvalidProperty before
      // anything is added.
      collect(new FilterSpec[] {spec});
      FilterImpl f = new FilterImpl(spec, partialUpdates);
      synchronized (this) {
         filters.add(f);
         // Wakes waiting update calls so the new filter's objects are reported without waiting out
         // the poll interval.
         notifyAll();
      }
      return f;
   }

   public ObjectContent[] retrieveContents(FilterSpec[] specSet) throws InvalidProperty {
      return array(collect(specSet), new ObjectContent[0]);
   }

   public UpdateSet checkForUpdates(String version) throws InvalidCollectorVersion {
      // Unlike waitForUpdates, passing options gives a finite deadline from maxWaitSeconds and an
      // update limit from maxObjectUpdates, where 0 means no limit.
      return waitForUpdatesEx(version, new WaitOptions());
   }

   public UpdateSet waitForUpdates(String version) throws InvalidCollectorVersion {
      // Null options mean no deadline and no limit, so this blocks until a change or a cancel.
      return waitForUpdatesEx(version, null);
   }

   public synchronized void cancelWaitForUpdates() {
      // Waits already in progress see the new count and return null; waits that start later record
      // the new count and are unaffected.
      cancels++;
      notifyAll();
   }

   public synchronized UpdateSet waitForUpdatesEx(String version, WaitOptions options) throws InvalidCollectorVersion {
      // A null or empty version starts over: clearing what each filter reported makes every
      // selected object an enter and every destroyed root reportable again.
      if (version == null || version.isEmpty()) {
         for (FilterImpl f : filters) {
            f.seen.clear();
            f.reported.clear();
         }
      } else if (!version.equals(this.version)) {
         throw new InvalidCollectorVersion(version);
      }
      // Example: maxWaitSeconds 0 gives a deadline of now, so the loop makes one pass and returns
      // its result, which may be null.
      long end = options == null ? Long.MAX_VALUE : System.currentTimeMillis() + options.maxWaitSeconds * 1000L;
      // The count is read under the monitor, which wait releases, so cancelWaitForUpdates can get
      // in and end the loop.
      for (int cancel = cancels; cancel == cancels; ) {
         // Recomputed on each pass because object properties change without any notice; only
         // filter creation, filter destruction and cancels notify.
         UpdateSet u = changes(options == null ? 0 : options.maxObjectUpdates);
         long left = end - System.currentTimeMillis();
         if (u != null || left <= 0) {
            return u;
         }
         try {
            // Wakes at least every 100 ms to poll for property changes, or earlier on notifyAll.
            wait(Math.min(left, 100));
         } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller and ends the wait with no result.
            Thread.currentThread().interrupt();
            return null;
         }
      }
      return null;
   }

   public RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options) throws InvalidProperty {
      List<ObjectContent> all = collect(specSet);
      // Zero, negative or absent maxObjects puts everything in one batch. Example: five objects
      // with maxObjects 2 give sublists [0,2), [2,4) and [4,5).
      int max = options == null || options.maxObjects <= 0 ? all.size() : options.maxObjects;
      List<List<ObjectContent>> parts = new ArrayList<>();
      for (int i = 0; i < all.size(); i += max) {
         parts.add(all.subList(i, Math.min(i + max, all.size())));
      }
      synchronized (this) {
         // Nothing selected gives a null result and stores no token; next runs under the lock
         // because it changes batches and serial.
         return parts.isEmpty() ? null : next(parts.iterator());
      }
   }

   public synchronized RetrieveResult continueRetrievePropertiesEx(String token) throws InvalidProperty {
      // Removing the token before serving makes it single-use; the following batch, if any, gets a
      // fresh token.
      Iterator<List<ObjectContent>> rest = batches.remove(token);
      if (rest == null) {
         throw new InvalidProperty(token);
      }
      return next(rest);
   }

   public synchronized void cancelRetrievePropertiesEx(String token) throws InvalidProperty {
      // Unknown, spent or already cancelled tokens fail the same way as in
      // continueRetrievePropertiesEx.
      if (batches.remove(token) == null) {
         throw new InvalidProperty(token);
      }
   }

   public PropertyCollector createPropertyCollector() {
      // The new collector shares no filters, batches or versions with this one.
      return new PropertyCollectorImpl();
   }

   public synchronized void destroy() {
      // Set first so that select in any collector treats this one as a missing root.
      destroyed = true;
      // Each filter's destroy removes it from the copy-on-write list, which this loop iterates as
      // a snapshot; its lock on this monitor is reentrant.
      for (Filter f : filters) {
         f.destroy();
      }
   }

   /** What the live filters report since the last version, at most max object updates (0: all); null for nothing. **/
   private UpdateSet changes(int max) {
      UpdateSet set = new UpdateSet();
      List<FilterUpdate> all = new ArrayList<>();
      int n = 0;
      for (FilterImpl f : filters) {
         Map<ManagedObject, MethodFault> gone = new LinkedHashMap<>();
         Map<ManagedObject, ObjectContent> now;
         try {
            // Spec paths were checked at filter creation; an InvalidProperty here becomes an
            // unchecked IllegalStateException.
            now = select(f.spec, gone);
         } catch (InvalidProperty e) {
            throw new IllegalStateException(e);
         }
         // Objects selected now come first, then those only seen before, which update turns into
         // leave.
         Set<ManagedObject> objs = new LinkedHashSet<>(now.keySet());
         objs.addAll(f.seen.keySet());
         List<ObjectUpdate> ups = new ArrayList<>();
         for (ManagedObject o : objs) {
            ObjectUpdate u = update(f.seen.get(o), now.get(o), f.partialUpdates);
            // At the limit the set is marked truncated and this filter stops; since n stays at
            // max, each later filter also stops at its first update, while missing roots are still
            // reported.
            if (u != null && max > 0 && n == max) {
               set.truncated = true;
               break;
            } else if (u != null) {
               n++;
               ups.add(u);
               // Only reported objects advance: a null current content removes the entry, and
               // unreported objects are compared again next call, which lets a truncated set
               // continue.
               f.seen.compute(o, (k, v) -> now.get(k));
            }
         }
         List<MissingObject> missing = new ArrayList<>();
         for (Map.Entry<ManagedObject, MethodFault> e : gone.entrySet()) {
            // A destroyed root is reported once per filter, until a null or empty version clears
            // reported.
            if (f.reported.add(e.getKey())) {
               MissingObject m = new MissingObject();
               m.obj = e.getKey();
               m.fault = e.getValue();
               missing.add(m);
            }
         }
         if (!ups.isEmpty() || !missing.isEmpty()) {
            FilterUpdate u = new FilterUpdate();
            u.filter = f;
            u.objectSet = array(ups, new ObjectUpdate[0]);
            u.missingSet = array(missing, new MissingObject[0]);
            all.add(u);
         }
      }
      // With nothing to report the version stays as it was, so the caller can repeat its version.
      if (all.isEmpty()) {
         return null;
      }
      set.filterSet = all.toArray(new FilterUpdate[0]);
      // Only a non-empty set moves the version, which makes every earlier version invalid.
      set.version = version = String.valueOf(++serial);
      return set;
   }

   /** The update of an object from content a to b, null where it is not selected; null when nothing changed. **/
   private static ObjectUpdate update(ObjectContent a, ObjectContent b, boolean partial) {
      ObjectUpdate u = new ObjectUpdate();
      // Leave keeps the last reported object and carries no change set.
      u.obj = (b != null ? b : a).obj;
      u.kind = b == null ? ObjectUpdate.Kind.leave : a == null ? ObjectUpdate.Kind.enter : ObjectUpdate.Kind.modify;
      if (b == null) {
         return u;
      }
      Map<String, Object> was = a == null ? Map.of() : values(a), is = values(b);
      Set<String> paths = new TreeSet<>(was.keySet());
      paths.addAll(is.keySet());
      List<Change> changes = new ArrayList<>();
      // An enter counts as a change even when the object has no properties.
      boolean changed = a == null;
      for (String path : paths) {
         Object v = is.get(path);
         // deepEquals compares arrays element by element, so a re-read array holding the same
         // elements counts as unchanged.
         boolean same = Objects.deepEquals(was.get(path), v);
         changed |= !same;
         // Full updates list every path, partial ones only changed paths; a failed property gives
         // no change but still marks the object changed and shows through b's missingSet. Example:
         // name a to null and size 2 to failing gives name removed, no size change, size missing.
         if (!(same && partial) && v != FAILED) {
            Change c = new Change();
            c.name = new PropertyPath(path);
            // A path now absent, because its value became null, is reported as remove with no
            // value.
            c.op = v == null ? Change.Op.remove : Change.Op.assign;
            c.val = v == null ? null : new Any(v);
            changes.add(c);
         }
      }
      u.changeSet = array(changes, new Change[0]);
      u.missingSet = b.missingSet;
      return changed ? u : null;
   }

   /** The values of c's properties by path; FAILED for those that failed. **/
   private static Map<String, Object> values(ObjectContent c) {
      Map<String, Object> m = new HashMap<>();
      // Keyed by path string since PropertyPath does not override equals.
      for (DynamicProperty p : list(c.propSet)) {
         m.put(p.name.toString(), p.val.value);
      }
      for (MissingProperty p : list(c.missingSet)) {
         m.put(p.path.toString(), FAILED);
      }
      return m;
   }

   /** The next batch of rest; a new token stands for what remains after it. **/
   private RetrieveResult next(Iterator<List<ObjectContent>> rest) {
      RetrieveResult r = new RetrieveResult();
      // The iterator must have a next batch: callers pass a non-empty one, and only iterators with
      // more left are stored.
      r.objects = rest.next().toArray(new ObjectContent[0]);
      if (rest.hasNext()) {
         batches.put(r.token = String.valueOf(++serial), rest);
      }
      return r;
   }

   /** The contents that the specs select; destroyed roots where a spec asks for missing objects. **/
   private static List<ObjectContent> collect(FilterSpec[] specSet) throws InvalidProperty {
      List<ObjectContent> all = new ArrayList<>();
      for (FilterSpec spec : list(specSet)) {
         Map<ManagedObject, MethodFault> gone = new LinkedHashMap<>();
         all.addAll(select(spec, gone).values());
         for (Map.Entry<ManagedObject, MethodFault> e : gone.entrySet()) {
            // Without reportMissingObjectsInResults, destroyed roots are dropped without a trace.
            if (spec.reportMissingObjectsInResults) {
               ObjectContent c = new ObjectContent();
               c.obj = e.getKey();
               // The empty path marks the whole object as missing, with the destroyed-object
               // fault.
               c.missingSet = new MissingProperty[] {missing("", e.getValue())};
               all.add(c);
            }
         }
      }
      return all;
   }

   /** The contents of the objects that spec selects, once each; its destroyed roots go into gone. **/
   private static Map<ManagedObject, ObjectContent> select(FilterSpec spec, Map<ManagedObject, MethodFault> gone)
         throws InvalidProperty {
      // Named traversals from every root are gathered first, so a SelectionSpec under one root can
      // refer by name to a traversal defined under another.
      Map<Object, TraversalSpec> named = new HashMap<>();
      for (ObjectSpec o : list(spec.objectSet)) {
         name(o.selectSet, named);
      }
      // Insertion order keeps results in first-reached order and drops duplicates within one spec.
      Set<ManagedObject> reached = new LinkedHashSet<>();
      // Pairs of traversal and object already applied; this ends cycles such as a folder that is
      // its own grandchild.
      Set<List<Object>> applied = new HashSet<>();
      for (ObjectSpec o : list(spec.objectSet)) {
         // Only roots are checked for destruction; a destroyed root is neither selected nor
         // traversed.
         if (o.obj instanceof PropertyCollectorImpl c && c.destroyed || o.obj instanceof FilterImpl f && f.destroyed) {
            gone.put(o.obj, new MethodFault("The object has been destroyed."));
            continue;
         }
         // A skipped root is not selected, but its traversals still run.
         if (!o.skip) {
            reached.add(o.obj);
         }
         follow(o.obj, o.selectSet, named, applied, reached);
      }
      Map<ManagedObject, ObjectContent> out = new LinkedHashMap<>();
      for (ManagedObject o : reached) {
         Set<String> paths = new TreeSet<>();
         boolean wanted = false;
         String type = typeName(o);
         for (PropertySpec p : list(spec.propSet)) {
            // Types match by exact name; a reached object whose type no PropertySpec names is left
            // out of the result.
            if (type.equals(p.type.toString())) {
               wanted = true;
               // all adds the name of each @readonly method that getMethods returns for the
               // managed interface, inherited ones included.
               for (Method m : p.all ? type(o).getMethods() : new Method[0]) {
                  if (m.isAnnotationPresent(readonly.class)) {
                     paths.add(m.getName());
                  }
               }
               for (PropertyPath path : list(p.pathSet)) {
                  paths.add(path.toString());
               }
            }
         }
         if (wanted) {
            out.put(o, content(o, paths));
         }
      }
      return out;
   }

   /** Maps each TraversalSpec in set, and in theirs, by its name, or by itself where it has none. **/
   private static void name(SelectionSpec[] set, Map<Object, TraversalSpec> named) {
      for (SelectionSpec s : list(set)) {
         // putIfAbsent keeps the first spec for a name, and recursing only on a new entry ends at
         // repeated or cyclic specs; an unnamed spec is keyed by itself.
         if (s instanceof TraversalSpec t && named.putIfAbsent(t.name != null ? t.name : t, t) == null) {
            name(t.selectSet, named);
         }
      }
   }

   /** Follows set from o, adding the objects reached; a traversal is applied once to an object. **/
   private static void follow(ManagedObject o, SelectionSpec[] set, Map<Object, TraversalSpec> named,
                              Set<List<Object>> applied, Set<ManagedObject> reached) throws InvalidProperty {
      for (SelectionSpec s : list(set)) {
         // A plain SelectionSpec refers to a named traversal; an unknown name, a type mismatch or
         // an already applied pair skips it.
         TraversalSpec t = s instanceof TraversalSpec ts ? ts : named.get(s.name);
         if (t == null || !typeName(o).equals(t.type.toString()) || !applied.add(List.of(t, o))) {
            continue;
         }
         Object v;
         try {
            v = read(o, t.path.toString());
         } catch (InvocationTargetException e) {
            continue;
         }
         // Array values are followed element by element; null and non-managed values are ignored.
         for (Object r : v instanceof Object[] a ? a : new Object[] {v}) {
            if (r instanceof ManagedObject m) {
               // A skipped traversal still continues from the objects it reaches.
               if (!t.skip) {
                  reached.add(m);
               }
               follow(m, t.selectSet, named, applied, reached);
            }
         }
      }
   }

   /** The values of paths on o; a property whose value is null is left out, one that fails is missing. **/
   private static ObjectContent content(ManagedObject o, Set<String> paths) throws InvalidProperty {
      List<DynamicProperty> props = new ArrayList<>();
      List<MissingProperty> missing = new ArrayList<>();
      for (String path : paths) {
         try {
            Object v = read(o, path);
            // Null values are left out, so update later sees such a path as removed.
            if (v != null) {
               DynamicProperty p = new DynamicProperty();
               p.name = new PropertyPath(path);
               p.val = new Any(v);
               props.add(p);
            }
         } catch (InvocationTargetException e) {
            // The cast holds because read rethrows an InvocationTargetException only when its
            // cause is a MethodFault.
            missing.add(missing(path, (MethodFault) e.getCause()));
         }
      }
      ObjectContent c = new ObjectContent();
      c.obj = o;
      c.propSet = array(props, new DynamicProperty[0]);
      c.missingSet = array(missing, new MissingProperty[0]);
      return c;
   }

   /** Reads path on v, part by part: a property of a managed object, or a field of a data object.
    *  A property that throws a MethodFault throws it wrapped. **/
   private static Object read(Object v, String path) throws InvalidProperty, InvocationTargetException {
      // The -1 limit keeps trailing empty parts, so a path ending in a dot fails on the empty part
      // unless an earlier part was null.
      for (String part : path.split("\\.", -1)) {
         if (v == null) {
            // A null value ends the read with null; the remaining parts are not checked.
            break;
         }
         try {
            if (v instanceof ManagedObject) {
               Method m = type(v).getMethod(part);
               // Only @readonly methods count as properties, so a method such as destroy is an
               // unknown path rather than being invoked.
               if (!m.isAnnotationPresent(readonly.class)) {
                  throw new NoSuchMethodException(part);
               }
               m.setAccessible(true);
               v = m.invoke(v);
            } else {
               // Only fields declared on the value's own class are found. Example: name.nosuch
               // reads the String a and then fails on nosuch.
               Field f = v.getClass().getDeclaredField(part);
               f.setAccessible(true);
               v = f.get(v);
            }
         } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
            // The message is the whole path, not just the failing part.
            throw new InvalidProperty(path);
         } catch (InvocationTargetException e) {
            if (e.getCause() instanceof MethodFault) {
               throw e;
            }
            // Other exceptions from a property are not MethodFaults and surface unchecked.
            throw new IllegalStateException(e.getCause());
         }
      }
      return v;
   }

   /** The interface marked @managed that o's class implements. **/
   private static Class<?> type(Object o) {
      // Checks the interfaces each class in the superclass chain declares directly, not their
      // superinterfaces; null when none is marked.
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
         for (Class<?> i : c.getInterfaces()) {
            if (i.isAnnotationPresent(managed.class)) {
               return i;
            }
         }
      }
      return null;
   }

   private static String typeName(Object o) {
      Class<?> t = type(o);
      wsdlName w = t.getAnnotation(wsdlName.class);
      // Example: Folder.Impl gives Folder; this name is what PropertySpec.type and
      // TraversalSpec.type are compared with.
      return w != null ? w.value() : t.getSimpleName();
   }

   private static MissingProperty missing(String path, MethodFault fault) {
      MissingProperty m = new MissingProperty();
      m.path = new PropertyPath(path);
      m.fault = fault;
      return m;
   }

   private static <T> List<T> list(T[] a) {
      return a == null ? List.of() : Arrays.asList(a);
   }

   /** The items of l, or null where there are none. **/
   private static <T> T[] array(List<? extends T> l, T[] a) {
      // Empty lists become null throughout the results, so callers test for null rather than for
      // empty arrays.
      return l.isEmpty() ? null : l.toArray(a);
   }

   /** A filter of this collector. **/
   private class FilterImpl implements Filter, ManagedObject {
      private final FilterSpec spec;
      private final boolean partialUpdates;
      /**
       * Volatile for the same reason as the collector's flag: select checks it from any collector.
       */
      private volatile boolean destroyed;
      /** What this filter reported last; guarded by the collector. **/
      private final Map<ManagedObject, ObjectContent> seen = new LinkedHashMap<>();
      /**
       * Destroyed roots this filter has already reported as missing.
       */
      private final Set<ManagedObject> reported = new HashSet<>();

      FilterImpl(FilterSpec spec, boolean partialUpdates) {
         this.spec = spec;
         this.partialUpdates = partialUpdates;
      }

      public FilterSpec spec() {
         return spec;
      }

      public boolean partialUpdates() {
         return partialUpdates;
      }

      public void destroy() {
         // Locks the owning collector, which guards seen and the filter list changes that waiters
         // read.
         synchronized (PropertyCollectorImpl.this) {
            destroyed = true;
            filters.remove(this);
            // Wakes waiting update calls so they reevaluate without the removed filter.
            PropertyCollectorImpl.this.notifyAll();
         }
      }
   }
}
