package evdatix;

/** The name of a managed object type. **/
public final class TypeName {
   private final String name;

   public TypeName(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
