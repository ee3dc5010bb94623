package evdatix;

/** A property and its value. **/
@data
public class DynamicProperty {
   public PropertyPath name;
   public Any val;
}
