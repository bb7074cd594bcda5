package vsh.system.themes;

import fr.alnetix.jalvelix.api.http.IAddressableService;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.IThemeService;

import java.io.IOException;

import vsh.system.fs.MediaCallService;

/**
 * Web server service for the media of attached theme packs (style sheets, images, ...), served
 * from the theme file system at {@link IThemeService#THEME_MEDIA_URI} the way the fs service
 * serves its media file system.
 */
public final class ThemeMediaCallService implements IAddressableService {

    private final MediaCallService _mediaCallService;

    ThemeMediaCallService(final ThemeService themeService) {
        assert (themeService != null) : "required themeService:ThemeService";
        // The folder between the slashes of THEME_MEDIA_URI: "/theme/" gives "theme".
        final String uri = IThemeService.THEME_MEDIA_URI;
        this._mediaCallService = new MediaCallService(themeService::getThemeFileSystem, () -> themeService._log,
            uri.substring(1, uri.length() - 1));
    }

    @Override
    public String getAddressSpace() {
        return this._mediaCallService.getAddressSpace();
    }

    @Override
    public void serviceCall(final IHttpServiceCall call) throws IOException {
        this._mediaCallService.serviceCall(call);
    }
}
