package evdatix.query;

import evdatix.MethodFault;

/** A version that the collector did not hand out last. **/
public class InvalidCollectorVersion extends MethodFault {
   public InvalidCollectorVersion(String name) {
      super(name);
   }
}
