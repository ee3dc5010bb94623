package evdatix.query;

import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.managed;
import evdatix.readonly;

/** A caller's managed type for the tests. **/
@managed
public interface Folder {
   @readonly
   String name();

   @readonly
   Folder[] child();

   @readonly
   Integer size() throws MethodFault;

   /** A folder whose properties the tests set; a negative size fails. **/
   class Impl implements Folder, ManagedObject {
      volatile String name;
      volatile Folder[] child;
      volatile Integer size;

      Impl(String name, Folder... child) {
         this.name = name;
         this.child = child;
      }

      public String name() {
         return name;
      }

      public Folder[] child() {
         return child;
      }

      public Integer size() throws MethodFault {
         if (size != null && size < 0) {
            throw new MethodFault("no size");
         }
         return size;
      }
   }
}
