package evdatix;

/** The base of the faults that calls on managed objects throw. **/
public class MethodFault extends Exception {
   public MethodFault(String message) {
      super(message);
   }
}
