package evdatix;

/** A property of a managed object, or a dotted path through it. **/
public final class PropertyPath {
   private final String name;

   public PropertyPath(String name) {
      this.name = name;
   }

   @Override
   public String toString() {
      return name;
   }
}
