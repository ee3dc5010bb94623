package evdatix.query;

import evdatix.ManagedObject;
import evdatix.TypeName;
import evdatix.managed;
import evdatix.readonly;

/** A caller's part: collects the state of its own managed hosts, then watches it change. **/
public class Example {
   /** The caller's managed type. **/
   @managed
   public interface Host {
      @readonly
      String state();
   }

   static class HostImpl implements Host, ManagedObject {
      volatile String state = "on";

      public String state() {
         return state;
      }
   }

   public static void main(String[] args) throws Exception {
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      spec.propSet = new PropertyCollector.PropertySpec[] {new PropertyCollector.PropertySpec()};
      spec.propSet[0].type = new TypeName("Host");
      spec.propSet[0].all = true;
      HostImpl host = new HostImpl();
      spec.objectSet = new PropertyCollector.ObjectSpec[] {new PropertyCollector.ObjectSpec()};
      spec.objectSet[0].obj = host;
      PropertyCollector pc = new PropertyCollectorImpl();
      PropertyCollector.ObjectContent[] got = pc.retrieveContents(new PropertyCollector.FilterSpec[] {spec});
      System.out.println("retrieved: " + got[0].propSet[0].name + "=" + got[0].propSet[0].val.value);
      pc.createFilter(spec, true);
      String version = print(pc.waitForUpdates(null));
      host.state = "off";
      print(pc.waitForUpdates(version));
      pc.destroy();
   }

   private static String print(PropertyCollector.UpdateSet updates) {
      PropertyCollector.ObjectUpdate u = updates.filterSet[0].objectSet[0];
      System.out.println(u.kind + ": " + u.changeSet[0].name + "=" + u.changeSet[0].val.value);
      return updates.version;
   }
}
