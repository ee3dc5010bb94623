package evdatix;

/** A value of any type. **/
public final class Any {
   public final Object value;

   public Any(Object value) {
      this.value = value;
   }
}
