/*
 * Holds an HTTP template function service with its ranking and id. The natural order puts higher
 * ranks first, then higher ids, then names in ascending order. The name comes from the service,
 * keyed by "ftl".
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.IHttpTemplateFunction;

/**
 * Ranked HTTP Template Function service
 */
public class RankedHttpFunction extends RankedService<IHttpTemplateFunction> implements Comparable<RankedHttpFunction>
{
//~ Constructors .................................................................................................................................

  RankedHttpFunction(IHttpTemplateFunction service, int rank, long id) {
    super(service, rank, id);
  }

//~ Methods ......................................................................................................................................

  String getName()
  {
    return getService().getName("ftl");
  }

  @Override
  public int compareTo(RankedHttpFunction o)
  {
    if(o==this)
      return 0;

    // Subtracting this from o makes the order descending. With o at 3 and this at 7 the result is
    // -4, so this returns -1 and sorts ahead of o.
    long result = o.getServiceRanking()-this.getServiceRanking();

    if(result!=0)
      return result > 0 ? 1 : -1;

    result = o.getServiceId()-this.getServiceId();

    if(result!=0)
      return result > 0 ? 1 : -1;

    // Only equal rank and equal id get here, so the service name decides the order.
    return this.getName().compareTo(o.getName());
  }
}
