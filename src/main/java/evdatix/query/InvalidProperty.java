package evdatix.query;

import evdatix.MethodFault;

/** A property path, or a token, that is not valid. **/
public class InvalidProperty extends MethodFault {
   public InvalidProperty(String name) {
      super(name);
   }
}
