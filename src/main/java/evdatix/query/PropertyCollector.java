package evdatix.query;

import evdatix.Any;
import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.data;
import evdatix.managed;
import evdatix.optional;
import evdatix.privilege;
import evdatix.query.version.version3;
import evdatix.readonly;
import evdatix.wsdlName;

/**
 * A PropertyCollector allows a client to query information across a set of managed objects
 * and to wait for changes to their properties. The objects and properties of interest are
 * described by filters ({@link FilterSpec}).
 **/
@managed
public
interface PropertyCollector {

   /**
    * List of filters associated with this property collector.
    **/
   @readonly
   @privilege("System.View")
   @optional
   Filter[] filter();

   /**
    * Creates and registers a new filter with the collector.
    *
    * @param spec           The specification for the filter to be created.
    * @param partialUpdates Set if updates to the filtered objects may be partial.
    * @return The created filter.
    * @throws InvalidProperty
    **/
   @privilege("System.View")
   Filter createFilter(FilterSpec spec,
                       boolean partialUpdates)
         throws InvalidProperty;

   /**
    * Retrieves the requested information for the managed objects
    * selected by the given filter specifications.
    *
    * @param specSet The specifications for the filters to be used in
    *                retrieving the managed objects.
    * @return The contents of the selected managed objects.
    * @throws InvalidProperty
    **/
   @Deprecated @wsdlName("RetrieveProperties")
   @privilege("System.Anonymous")
   @optional
   ObjectContent[] retrieveContents(
      FilterSpec[]                specSet)
         throws InvalidProperty;

   /**
    * Checks for updates since the specified version.
    *
    * @param version The version of the property collection specified in
    *                a previously returned UpdateSet.
    * @return An UpdateSet containing the changes that occurred since
    *         the specified version.
    * @throws InvalidCollectorVersion
    */
   @Deprecated
   @privilege("System.View")
   @optional
   UpdateSet checkForUpdates(
      @optional
      String                      version)
         throws InvalidCollectorVersion;

   /**
    * Waits for updates since the specified version.
    *
    * @param version The version of the property collection specified in
    *                the UpdateSet returned by the previous call.
    * @return An UpdateSet containing the changes that occurred since
    *         the specified version.
    * @throws InvalidCollectorVersion
    **/
   @Deprecated
   @privilege("System.View")
   UpdateSet waitForUpdates(
      @optional
      String                      version)
         throws InvalidCollectorVersion;

   /**
    * Cancels a waitForUpdates operation in progress.
    **/
   @privilege("System.View")
   void cancelWaitForUpdates();

   /**
    * Waits or checks for updates since the specified version.
    *
    * @param version The version of the property collection specified in
    *      the UpdateSet returned by the previous call to waitForUpdatesEx.
    * @param options options to apply to this wait operation.
    * @return An UpdateSet containing the changes that occurred since
    *      the specified version.
    * @throws InvalidCollectorVersion
    **/
   @privilege("System.View")
   @version3
   @optional
   UpdateSet waitForUpdatesEx(
      @optional
      String                      version,
      @optional
      WaitOptions                 options)
         throws InvalidCollectorVersion;

   /**
    * Retrieves the requested information for the managed objects
    * selected by the given filter specifications, optionally in batches.
    *
    * @param specSet The specifications for the filters to be used in
    *                retrieving the managed objects.
    * @param options The options for batching results.
    * @return The first batch of results and, if more remain, a token
    *         for fetching the next one.
    * @throws InvalidProperty
    **/
   @version3
   @privilege("System.Anonymous")
   @optional
   RetrieveResult retrievePropertiesEx(
      FilterSpec[]                specSet,
      RetrieveOptions             options)
         throws InvalidProperty;

   /**
    * Retrieves the next batch of results.
    *
    * @param token The token returned by a previous call to
    *      retrievePropertiesEx or continueRetrievePropertiesEx.
    * @return The next batch of results.
    * @throws InvalidProperty
    **/
   @version3
   @privilege("System.Anonymous")
   RetrieveResult continueRetrievePropertiesEx(
      String                      token)
         throws InvalidProperty;

   /**
    * Discards the remaining results of a batched retrieval.
    *
    * @param token The token returned by a previous call to
    *      retrievePropertiesEx or continueRetrievePropertiesEx.
    * @throws InvalidProperty
    **/
   @version3
   @privilege("System.Anonymous")
   void cancelRetrievePropertiesEx(
      String                      token)
         throws InvalidProperty;

   /**
    * Creates a new property collector.
    **/
   @version3
   @privilege("System.View")
   PropertyCollector createPropertyCollector();

   /**
    * Destroys this property collector.
    **/
   @version3
   @privilege("System.View")
   @wsdlName("DestroyPropertyCollector")
   void destroy();

   /**
    * Specifies which properties of which objects a filter selects.
    **/
   @wsdlName("PropertyFilterSpec")
   @data
   class FilterSpec {
      /**
       * The set of properties to collect.
       **/
      PropertySpec[]        propSet;
      /**
       * The set of objects to collect from.
       **/
      ObjectSpec[]          objectSet;
      /**
       * Whether missing objects are reported in the results.
       **/
      @version3
      @optional
      boolean               reportMissingObjectsInResults;
   }

   /**
    * Specifies the properties to retrieve for one type of managed object.
   **/
   @wsdlName("PropertySpec")
   @data
   class PropertySpec {
      /**
       * The type of managed object whose properties are to be retrieved.
       **/
      TypeName              type;

      /**
       * Indicates whether to gather all properties of this type.
       **/
      @optional
      boolean               all;

      /**
       * The particular properties whose values are to be retrieved.
       **/
      @optional
      PropertyPath[]        pathSet;
   }

   /**
    * Specifies a managed object and the selections used to reach
    * further objects from it.
    **/
   @wsdlName("ObjectSpec")
   @data
   class ObjectSpec {
      /**
       * The managed object.
       **/
      @privilege("System.View")
      ManagedObject                obj;

      /**
       * If true, do not include the specified obj in the results.
       **/
      @optional
      boolean               skip;

      /**
       * Selections used to reach further objects from obj.
       **/
      @optional
      SelectionSpec[]       selectSet;
   }

   /**
    * The base to specify navigation.
   **/
   @wsdlName("SelectionSpec")
   @data
   class SelectionSpec {
      /**
       * Name by which other selections can refer to this one.
       **/
      @optional
      String                name;
   }

   /**
    * Specifies a traversal path from one managed object to others.
    **/
   @wsdlName("TraversalSpec")
   @data
   class TraversalSpec extends SelectionSpec {
      /**
       * The type of the managed object for this level of traversal.
       **/
      TypeName              type;

      /**
       * The property of the managed object used to further
       * select objects.
       **/
      PropertyPath          path;

      /**
       * If true, do not include the objects reached by path in the results.
       **/
      @optional
      boolean               skip;

      /**
       * More specifications to be used for selecting managed objects.
       **/
      @optional
      SelectionSpec[]       selectSet;
   }

   /**
    * The collected properties of one managed object.
   **/
   @wsdlName("ObjectContent")
   @data
   class ObjectContent {
      /**
       * The managed object the properties belong to.
       **/
      ManagedObject         obj;

      /**
       * The collected properties.
       **/
      @optional
      DynamicProperty[]     propSet;

      /**
       * Properties that could not be collected, with the reasons.
       **/
      @optional
      MissingProperty[]     missingSet;
   }

   /**
    * The set of objects and the updates for those objects.
   **/
   @wsdlName("UpdateSet")
   @data
   class UpdateSet {
      /**
       * Version number for this update.
       **/
      String                version;

      /**
       * The updates, grouped by filter.
       **/
      @optional
      FilterUpdate[]        filterSet;

      /**
       * If true, the updates may only represent a subset of the changes.
       **/
      @version3
      @optional
      boolean               truncated;
   }

   /**
    * Represents all the update information for one filter.
   **/
   @wsdlName("PropertyFilterUpdate")
   @data
   class FilterUpdate {
      /**
       * The filter the updates belong to.
       **/
      Filter                filter;

      /**
       * The changes to objects selected by the filter.
       **/
      @optional
      ObjectUpdate[]        objectSet;

      /**
       * Objects that could not be accessed, with the reasons.
       **/
      @optional
      MissingObject[]       missingSet;
   }

   /**
    * Contains information about changes to one object.
   **/
   @wsdlName("ObjectUpdate")
   @data
   class ObjectUpdate {
      /**
       * Update kind for this object.
       **/
      Kind                  kind;

      /**
       * The object which is the subject of this update.
       **/
      ManagedObject         obj;

      /**
       * The property changes of the object.
       **/
      @optional
      Change[]              changeSet;

      /**
       * Properties that could not be accessed, with the reasons.
       **/
      @optional
      MissingProperty[]     missingSet;

      /**
       * The wire name of this enum is fixed here, apart from its short Java name Kind, the same
       * way wsdlName fixes other names in this file. Renaming the Java enum leaves the wire name
       * alone, while editing this string changes the name clients see.
       */
      @wsdlName("ObjectUpdateKind")
      public enum Kind {
         /**
          * The subject (obj) of this update was modified since the last
          * update.
         **/
         modify,
         /**
          * The subject (obj) of this update did not exist prior to
          * this update.
         **/
         enter,
         /**
          * The subject (obj) of this update no longer exists after this
          * update.
         **/
         leave,
      }

   }

   /**
    * A change of one property.
   **/
   @wsdlName("PropertyChange")
   @data
   class Change {
      /**
       * The name of the property that changed.
       **/
      PropertyPath          name;

      /**
       * The kind of change.
       **/
      Op                    op;

      /**
       * The value associated with the change.
      **/
      @optional
      Any                   val;

      /**
       * The kind of change recorded in Change.op. Since Change.val is optional, a change of any
       * kind may arrive with no value, so readers of Change must handle a null val whatever the op
       * is.
       */
      public enum Op {
         add,
         remove,
         assign,
         /**
          * The trailing comma after the last constant is legal Java, so a new constant can be
          * appended below without touching this line.
          */
         indirectRemove,
      }

   }

   /**
    * A property that could not be accessed and the reason why.
   **/
   @wsdlName("MissingProperty")
   @data
   class MissingProperty {
      /**
       * The property that could not be accessed.
       **/
      PropertyPath          path;

      /**
       * The fault indicating the reason for the error.
       **/
      MethodFault           fault;
   }

   /**
    * An object that could not be accessed and the reason why.
   **/
   @wsdlName("MissingObject")
   @data
   class MissingObject {
      /**
       * The object that could not be accessed.
       **/
      ManagedObject         obj;

      /**
       * The fault indicating the reason for the error.
       **/
      MethodFault           fault;
   }

   /**
    * Options for waitForUpdatesEx.
   **/
   @wsdlName("WaitOptions")
   @version3
   @data
   class WaitOptions {
      /**
       * Maximum number of seconds to wait for updates.
       **/
      @optional
      int                   maxWaitSeconds;

      /**
       * Maximum number of object updates to return.
       **/
      @optional
      int                   maxObjectUpdates;
   }

   /**
    * Options for retrievePropertiesEx.
   **/
   @wsdlName("RetrieveOptions")
   @version3
   @data
   class RetrieveOptions {
      /**
       * Maximum number of objects to return in one batch.
       **/
      @optional
      int                   maxObjects;
   }

   /**
    * One batch of results of a batched retrieval.
   **/
   @wsdlName("RetrieveResult")
   @version3
   @data
   class RetrieveResult {
      /**
       * Token for fetching the next batch; absent when no more results remain.
       **/
      @optional
      String                token;

      /**
       * The objects in this batch.
       **/
      ObjectContent[]       objects;
   }

   /**
    * A filter registered with a property collector.
   **/
   @wsdlName("PropertyFilter")
   @managed
   interface Filter {
      /**
       * Specification of the filter.
      **/
      @readonly
      FilterSpec spec();

      /**
       * Whether updates for this filter may be partial.
      **/
      @readonly
      boolean partialUpdates();

      /**
       * Destroys this filter.
      **/
      @wsdlName("DestroyPropertyFilter")
      void destroy();
   }
}
