/*
 * Bundle activator that passes DataViewServiceActivator's class and a MethodHandles lookup of this
 * class to its superclass, then hands start and stop unchanged to the superclass.
 */
package vsh.system.data.views;

import fr.alnetix.jalvelix.api.config.IConfigService;
import fr.alnetix.jalvelix.api.connector.IConnector;
import fr.alnetix.jalvelix.api.data.views.IDataViewService;
import fr.alnetix.jalvelix.api.data.views.IListFetchFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewFilter;
import fr.alnetix.jalvelix.api.data.views.IListViewStore;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class AnnotationActivator extends fr.alnetix.jalvelix.activation.AnnotationActivator<DataViewServiceActivator> implements BundleActivator
{
  public AnnotationActivator()
  {
    // The lookup is created here, so it carries this class's access rights.
    super(DataViewServiceActivator.class, MethodHandles.lookup());
    // A class literal is never null, so these checks never throw. Their only effect is that this
    // class refers to each of these API types.
    Objects.requireNonNull(IConfigService.class);
    Objects.requireNonNull(IConnector.class);
    Objects.requireNonNull(IDataViewService.class);
    Objects.requireNonNull(IListFetchFilter.class);
    Objects.requireNonNull(IListViewFilter.class);
    Objects.requireNonNull(IListViewStore.class);
  }

  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
  }

  @Override
  public void stop(BundleContext context) throws Exception
  {
    super.stop(context);
  }

}
