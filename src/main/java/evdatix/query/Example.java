package evdatix.query;

import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.TypeName;
import evdatix.managed;
import evdatix.readonly;

/** A caller's part: collects all properties of its own managed hosts, in batches, through a filter. **/
public class Example {
   /** The caller's managed type. **/
   @managed
   public interface Host {
      @readonly
      String name();

      @readonly
      String state();
   }

   static class HostImpl implements Host, ManagedObject {
      final String name;
      volatile String state;

      HostImpl(String name, String state) {
         this.name = name;
         this.state = state;
      }

      public String name() {
         return name;
      }

      public String state() {
         return state;
      }
   }

   public static void main(String[] args) throws Exception {
      PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
      spec.propSet = new PropertyCollector.PropertySpec[] {new PropertyCollector.PropertySpec()};
      spec.propSet[0].type = new TypeName("Host");
      spec.propSet[0].all = true;
      spec.objectSet = new PropertyCollector.ObjectSpec[3];
      for (int i = 0; i < spec.objectSet.length; i++) {
         spec.objectSet[i] = new PropertyCollector.ObjectSpec();
         spec.objectSet[i].obj = new HostImpl("host" + i, i < 2 ? "on" : "off");
      }
      PropertyCollector pc = new PropertyCollectorImpl();
      PropertyCollector.RetrieveOptions options = new PropertyCollector.RetrieveOptions();
      options.maxObjects = 2;
      PropertyCollector.RetrieveResult batch = pc.retrievePropertiesEx(new PropertyCollector.FilterSpec[] {spec}, options);
      for (int n = 1; ; n++) {
         for (PropertyCollector.ObjectContent c : batch.objects) {
            System.out.println("batch " + n + ":" + text(c.propSet));
         }
         if (batch.token == null) {
            break;
         }
         batch = pc.continueRetrievePropertiesEx(batch.token);
      }
      PropertyCollector.Filter filter = pc.createFilter(spec, true);
      System.out.println("filters: " + pc.filter().length);
      filter.destroy();
      pc.destroy();
   }

   private static String text(DynamicProperty[] props) {
      StringBuilder s = new StringBuilder();
      for (DynamicProperty p : props) {
         s.append(' ').append(p.name).append('=').append(p.val.value);
      }
      return s.toString();
   }
}
