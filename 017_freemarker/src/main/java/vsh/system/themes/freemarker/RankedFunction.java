/*
 * Wraps a template function service with its ranking and id, and sorts such wrappers by descending
 * rank, then by descending id, then by ascending name. It gets the name by passing "ftl" to the
 * service.
 */
package vsh.system.themes.freemarker;

import fr.alnetix.jalvelix.api.themes.ITemplateFunction;

/**
 * Ranked Template Function service
 */
public class RankedFunction extends RankedService<ITemplateFunction> implements Comparable<RankedFunction>
{
//~ Constructors .................................................................................................................................

  RankedFunction(ITemplateFunction service, int rank, long id) {
    super(service, rank, id);
  }

//~ Methods ......................................................................................................................................

  String getName()
  {
    return getService().getName("ftl");
  }

  @Override
  public int compareTo(RankedFunction o)
  {
    if(o==this)
      return 0;

    // The operands are reversed, so a higher rank sorts first. For example, a rank of 5 here
    // against 10 in o gives 5, so this returns 1 and sorts after o.
    long result = o.getServiceRanking()-this.getServiceRanking();

    if(result!=0)
      return result > 0 ? 1 : -1;

    result = o.getServiceId()-this.getServiceId();

    if(result!=0)
      return result > 0 ? 1 : -1;

    // This is reached only when rank and id both match, and then the names break the tie in
    // natural string order.
    return this.getName().compareTo(o.getName());
  }
}
