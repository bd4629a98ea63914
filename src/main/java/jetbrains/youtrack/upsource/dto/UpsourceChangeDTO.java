/*
 * Converts an Upsource change into the common VCS change record: the author id loses a leading
 * "~", the id is cut to the part after its last '-', the full id is kept as version, and the
 * comment's "${revision}" is replaced with the short id.
 */
package jetbrains.youtrack.upsource.dto;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.upsource.rest.UpsourceChange;

public class UpsourceChangeDTO extends CommonChangeDTO {

  public UpsourceChangeDTO(Entity issue, Entity user, Entity noUserFoundReason, UpsourceChange change, Entity processor) {
    // A null or empty authorId passes the placeholder string instead, so "~abc" becomes "abc".
    super(issue, processor, user, noUserFoundReason, isNotEmpty_ycb570_a0e0a0(change.authorId) ? StringUtils.substring(change.authorId, change.authorId.startsWith("~") ? 1 : 0) : "$dummy irrelevant stuff$");
    this.id = removeMountPath(change.id);
    this.version = change.id;
    this.date = change.date;
    this.files = -1;
    // Relies on id already being shortened above.
    this.comment = isEmpty_ycb570_a0a0f0a(change.comment) ? "" : change.comment.replace("${revision}", id);
  }

  public UpsourceChangeDTO() {

  }

  // Keeps only the part after the last '-', dropping the mount path prefix
  public static String removeMountPath(String version) {
    // For "a-b-c123" index is 3, giving "c123"; without any '-' the input returns unchanged.
    int index = version.lastIndexOf("-");
    if (index >= 0) {
      return version.substring(index + 1, version.length());
    }
    return version;
  }

  public static boolean isNotEmpty_ycb570_a0e0a0(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isEmpty_ycb570_a0a0f0a(String str) {
    return  str == null || str.length() == 0;
  }
}
