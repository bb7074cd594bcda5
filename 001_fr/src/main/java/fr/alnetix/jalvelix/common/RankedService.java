/*
 * Pairs a service with its OSGi ranking and service id and defines its order. The order is by
 * ranking first, then, for two IAttachable services sharing a non-null attach id, by attach
 * version, then by id. The registry stores these in a reverse-ordered TreeSet, so higher rankings,
 * versions and ids come first.
 */
package fr.alnetix.jalvelix.common;

import fr.alnetix.jalvelix.api.IAttachable;

import java.util.Objects;

import org.osgi.framework.Version;

/**
 * Ranked set element.
 *
 * @param <S> the service type
 */
public class RankedService<S> implements Comparable<RankedService<S>> {

  private final long _id;
  private final int _ranking;
  private final S _service;

  public RankedService(int serviceRanking, long serviceId, S service) {
    assert service != null : "required non-null service";
    _id = serviceId;
    _ranking = serviceRanking;
    _service = service;
  }

  @Override
  public String toString() {
    return String.format("RankedService[id:=%s;ranking:=%s;service:=%s]", _id, _ranking, _service);
  }

  public final S getService() {
    return _service;
  }

  public final long getId() {
    return _id;
  }

  public final int getRanking() {
    return _ranking;
  }

  @Override
  public int compareTo(RankedService<S> o) {
    // Kept as a long so the id comparison below can share the variable. The value is then clamped
    // before returning an int.
    long result = Long.compare(_ranking, o._ranking);
    if ((result == 0)
        && (_service instanceof IAttachable) && (o._service instanceof IAttachable)) {
      IAttachable a1 = (IAttachable) _service;
      IAttachable a2 = (IAttachable) o._service;
      // Compare versions if the attach-id is the same and not <code>null</code>.
      if (Objects.equals(a1.getAttachId(), a2.getAttachId())
          && (a1.getAttachId() != null)) {
        Version v1 = a1.getAttachVersion();
        Version v2 = a2.getAttachVersion();
        if (!Objects.equals(v1, v2)) {
          // A missing version counts as Version.emptyVersion: null against 1.0.0 compares
          // negative, so the versioned service sorts higher in the reversed set.
          if (v1 == null) {
            v1 = Version.emptyVersion;
          }
          if (v2 == null) {
            v2 = Version.emptyVersion;
          }
          // The "biggest" version should win.
          result = v1.compareTo(v2);
        }
      }
    }
    // Ids break remaining ties: ranking 5 with ids 10 and 12 gives -1, so id 12 comes first in the
    // reversed set.
    if (result == 0) {
      result = Long.compare(_id, o._id);
    }
    // Clamp to the int range
    if (result > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else if (result < Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    return (int) result;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping the two consistent.
    return (((int) (_id ^ _ranking))) ^ _service.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof RankedService)) {
      return false;
    }
    RankedService<?> x = (RankedService<?>) obj;
    return (_id == x._id) && (_ranking == x._ranking) && (_service.equals(x._service));
  }
}
