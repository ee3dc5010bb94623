package evdatix;

/** A managed object: an object whose class implements an interface marked @managed. **/
public interface ManagedObject { }
