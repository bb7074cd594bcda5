package vsh.system.themes.freemarker;

/**
 * Ranked service
 */
public abstract class RankedService<S> {
  // Service
  private final S _service;

  // Ranking
  private final int _rank;

  // Service ID
  private final long _id;

  /**
   * Class constructor
   *
   * @param  service   Service
   * @param  rank      Ranking
   * @param  id        Service id
   */
  protected RankedService(S service, int rank, long id) {
    super();
    // Required because hashCode and equals dereference the service without a null check.
    assert(service!=null):"required service";

    _service  = service;
    _rank     = rank;
    _id       = id;
  }

  /**
   * Get ranked service object
   *
   * @return  Ranked service
   */
  public final S getService() {
    return this._service;
  }

  /**
   * Get ranking
   *
   * @return  Service ranking
   */
  public final int getServiceRanking() {
    return this._rank;
  }

  /**
   * Get service id
   *
   * @return  Service id
   */
  public final long getServiceId() {
    return this._id;
  }

  /**
   * Get to-string
   *
   * @return  To-string
   */
  @Override
  public String toString() {
    return String.format("RankedService[id:=%s;ranking:=%s;service:=%s]", _id, _rank, this._service);
  }

  @Override
  public int hashCode()
  {
    // Rank and id are ignored, so the same service with a different ranking is equal and hashes
    // alike.
    return this._service.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if(obj==this)
      return true;

    // Exact class match, so a RankedFunction never equals a RankedHttpFunction wrapping the same
    // object.
    if(obj==null||!getClass().equals(obj.getClass()))
      return false;

    final RankedService x = (RankedService)obj;

    return this._service.equals(x._service);
  }
}
