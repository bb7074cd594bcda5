/*
 * When the activation framework builds the activator, it creates and starts the theme service,
 * registers it as IThemeService, and registers a media call service over it as
 * IAddressableService. It stops the service on close.
 */
package vsh.system.themes;

import fr.alnetix.jalvelix.api.activation.IServiceActivator;
import fr.alnetix.jalvelix.api.activation.IServiceContext;
import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.themes.IThemeService;

public final class ThemeServiceActivator implements IServiceActivator 
{	
	ThemeServiceActivator(IServiceContext context) {
		_themeService = new ThemeService(context);
		_themeService.start();
		context.register(IThemeService.class, _themeService, 0);
		{
			ThemeMediaCallService mediaCallService = new ThemeMediaCallService(_themeService);
			context.register(IAddressableService.class, mediaCallService, 0);
		}
	}
	
	@Override public void close() {
		if (_closed) {
			return;
		}
		// Calls to close after the first return early, so stop is not repeated.
		_closed = true;
		
		_themeService.stop();
	}
	private volatile boolean _closed = false;
	private final ThemeService _themeService;
}
