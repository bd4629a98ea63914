/*
 * Models a persistent changes processor linking a project to an Upsource hub resource key and
 * decides per user whether its revisions may be read. Entities come from constructor, which uses
 * the instance that run registers under the entity type name, or from findOrCreate, which builds a
 * querying creator filtered on chosen parameters and runs it against the transient entity store.
 */
package jetbrains.youtrack.upsource.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingDataStore;
import jetbrains.youtrack.integration.vcs.ChangesProcessorImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class UpsourceChangesProcessorImpl extends ChangesProcessorImpl {
  /**
   * Entity type name under which run registers this instance and by which constructor and
   * findOrCreate address these entities.
   */
  private static String __ENTITY_TYPE__ = "UpsourceChangesProcessor";

  public void run() {
    // Must happen before constructor, which fetches this registered instance by the same type
    // name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, String upsourceHubResourceKey, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    PrimitiveAssociationSemantics.set(entity, "upsourceHubResourceKey", upsourceHubResourceKey, String.class);
    return entity;
  }
  protected static Log log = LogFactory.getLog(UpsourceChangesProcessorImpl.class);
  
  /**
   * Returns false when the server's read-revisions permission id or the user's Ring id is missing;
   * otherwise checks that permission against the processor's project.
   */
  public boolean isAccessible(final Entity user, Entity changesProcessor) {
    UpsourceServerImpl us = (UpsourceServerImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(AssociationSemantics.getToOne(changesProcessor, "server"), "UpsourceServer"), "UpsourceServer");
    String readPermId = us.getReadRevisionsPermissionId(DnqUtils.cast(AssociationSemantics.getToOne(changesProcessor, "server"), "UpsourceServer"));
    // A missing permission id is logged as an error on the processor, since without it no user can
    // pass the check.
    if (readPermId == null) {
      ((ChangesProcessorImpl)DnqUtils.getPersistentClassInstance(changesProcessor, "ChangesProcessor")).logError("Failed to find id of a permission that defines if a user has access to an Upsource project", changesProcessor);
      return false;
    }
    String ringId = ((RingDataStore)ServiceLocator.getBean("ringDataStore")).getUserRingId(user);
    // A user without a Ring id only produces a warning when warn logging is enabled; the login
    // falls back to "<no user>" in the message.
    if (ringId == null) {
      if (log.isWarnEnabled()) {
        log.warn("ring id is not specified for " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
      }
      return false;
    }

    final Set<String> projectRingIds = ((RingAPI)ServiceLocator.getBean("ringApi")).getPermissionCache().user(ringId, true).withPermission(readPermId).getAccessibleProjects();
    String theGlobaProjectId = ((RingAPI)ServiceLocator.getBean("ringApi")).getProjectDAO().getGlobal().getId();

    String theRingId = UpsourceServerImpl.getProjectRingId(AssociationSemantics.getToOne(changesProcessor, "project"));
    // Permission on the global project grants access to every processor: for example, if the set
    // holds only the global id, the result is true whatever the project's Ring id.
    return projectRingIds.contains(theRingId) || projectRingIds.contains(theGlobaProjectId);
  }
  public static Entity constructor(Entity project, String upsourceHubResourceKey) {
    return ((UpsourceChangesProcessorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, upsourceHubResourceKey, __ENTITY_TYPE__);
  }
  /**
   * Builds a creator whose query narrows the parent's result only by the parameters named in
   * queriedParams, while created always sets both fields. For example, with queriedParams
   * {"project"}, any processor of that project matches whatever its key, but a newly created one
   * still gets the given key.
   */
  protected static DnqUtils.QueryingEntityCreator getEntityCreator(String entityType, Entity project, String upsourceHubResourceKey, Set<String> queriedParams) {
    final DnqUtils.QueryingEntityCreator parent = DnqUtils.getEntityCreator(entityType, queriedParams);
    final Entity __var__project = project;
    final String __var__upsourceHubResourceKey = upsourceHubResourceKey;
    return new DnqUtils.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("project")) {
          result = QueryOperations.query(result, "UpsourceChangesProcessor", new LinkEqual("project", __var__project));
        }
        if (queriedParams.contains("upsourceHubResourceKey")) {
          result = QueryOperations.query(result, "UpsourceChangesProcessor", new PropertyEqual("upsourceHubResourceKey", __var__upsourceHubResourceKey));
        }      
        return result;
      }
      public void created(@NotNull Entity entity) {
        parent.created(entity);
        DirectedAssociationSemantics.setToOne(entity, "project", __var__project);
        PrimitiveAssociationSemantics.set(entity, "upsourceHubResourceKey", __var__upsourceHubResourceKey, String.class);
      }
    };
  }
  public static Entity findOrCreate(Entity project, String upsourceHubResourceKey, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, project, upsourceHubResourceKey, BasePersistentClassImpl.<String>buildSet(queriedParams)).create(((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")));
  }
}
