/*
 * Watches theme pack assets and keeps the theme service's pack descriptors and template systems in
 * step with files and folders on disk. Create and modify events go through
 * loadThemePack(IFileEventContext). Folders and finished transfers load at once. A file still
 * being written first gets a stabilizer thread, registered by pack name in the service's
 * unstable-pack map, so later events for that name start no second thread. Loading detaches a
 * replaced file pack from its template system and then calls tryAttachThemePacks. Deletions remove
 * the descriptor and the package from its owning system, and both paths ignore events within five
 * seconds of the last attach or drop.
 */
package vsh.system.themes;

import fr.alnetix.jalvelix.api.Event;
import fr.alnetix.jalvelix.api.fs.IFileEventContext;
import fr.alnetix.jalvelix.api.fs.IFileEventListener;
import fr.alnetix.jalvelix.api.fs.IPath;
import fr.alnetix.jalvelix.api.themes.ITemplateSystem;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

class ThemeAssetListener implements IFileEventListener 
{
	ThemeAssetListener(ThemeService themeService) {
		this.themeService = themeService;
	}
	
	/**
	 * Both load paths call this before any map change or thread start, so an asset the service
	 * rejects only produces a warning.
	 */
	private boolean isLoadable(File file) {
		if (!themeService.isThemePackAsset(file)) {
			themeService._log.warn("Cannot load {} \"{}\" as a theme pack; name (or contents) must match expected format. Path: {}", 
				file.isDirectory() ? "folder" : "file", file.getName(), themeService.toHomeSubPath(file));
			return false;
		}
		return true;
	}
	
	private void loadThemePack(IPath asset) 
	{
		// Events that arrive after the service stops are dropped here.
		if (!themeService._serviceActive) {
			return;
		}
		
		File file = asset.as(File.class);
		if (!isLoadable(file)) {
			return;
		}
		
		Logger log = themeService._log;
		String tpName = themeService.toThemePackName(file);
		boolean isFile = file.isFile();
		
		ITemplateSystem tsPrevOwner = null; // Iff file, is replacing old theme pack and needs cleanup.
		ITemplateSystem tsCurrOwner = null; 
		{
			// computeIfAbsent creates a descriptor the first time a name is seen, so the steps
			// below always have one; toSystem returns the template system it is attached to, or
			// null when unattached.
			ThemePackDescriptor tpDesc = themeService._templatePackageMap.computeIfAbsent(
				tpName, ThemePackDescriptor::new);
			tsCurrOwner = tpDesc.toSystem(themeService);
			
			// The attach-time guard applies only to file packs that are listed in the attach store
			// and currently attached.
			if (isFile && themeService._themePackAttachStore.hasProperty(tpName)) {
				if (tsCurrOwner != null) {
					// Disregard events arriving shortly after the theme pack was attached.
					Instant lastAttachTime = tpDesc.getLastAttachTime();
					if (lastAttachTime != null) {
						Instant currentTime = themeService._clock.instant();
						// Example: attached at 10000ms and event at 13000ms gives a threshold of
						// 8000, so the event is ignored and logged as 3000ms ago with 2000ms of
						// suppression left.
						Instant threshold = currentTime.minusMillis(UNSTABLE_TP_IGNORE_MSEC);
						if (lastAttachTime.isAfter(threshold)) {
							if (log.isInfoEnabled()) { 
								long ct = currentTime.toEpochMilli();
								long at = lastAttachTime.toEpochMilli();
								log.info("Detected file event for \"{}\": theme pack \"{}\" was attached to template system \"{}\" {}ms ago, so no additional processing will be performed (update checks suppressed for next {}ms).",
									file.getName(), tpName, tsCurrOwner.getName(), ct - at, (at + UNSTABLE_TP_IGNORE_MSEC) - ct);
							}
							return;
						}
					}
				}
			}
			
			// An attached folder pack is left in place, while an attached file pack is always
			// detached so its new contents can be reattached.
			if (isFile || tsCurrOwner == null) {
				// If tp is a file and exists in the map, remove & clean up it's old contents.
				if (tsCurrOwner != null) {
					tsPrevOwner = tsCurrOwner;
					tpDesc.detachFrom(tsCurrOwner.getName());
				}
				if (log.isDebugEnabled()) {
					log.debug("Theme pack \"{}\" ready for attachment to template system.", tpName);
				}
			}	
		}
		
		// Removal from the old system runs after the descriptor is detached; a failure is only
		// logged, and attachment is still tried.
		if (tsPrevOwner != null) {
			try { 
				tsPrevOwner.removeTemplatePackage(tpName);
			}
			catch (Exception ex) {
				log.warn("Failed to clean up old references to theme pack \"{}\" before attempting to attach a new version. Error occurred in {} \"{}\" ({}).", 
					tpName, (ITemplateSystem.class.getSimpleName()), tsPrevOwner.getName(), tsPrevOwner.getClass().getName(), ex);
			}
		}
		
		// This runs even when nothing was detached, such as for an already attached folder.
		themeService.tryAttachThemePacks();
	}
	
	private void loadThemePack(IFileEventContext fileEventContext)
	{
		IPath path = fileEventContext.getTarget();
		// Folders and completed transfers need no wait and load directly.
		if (path.isFolder() || fileEventContext.isComplete()) {
			loadThemePack(path);
			return;
		}
		
		File asset = path.as(File.class);
		if (!isLoadable(asset)) {
			return;
		}
		
		// A 5-second stall limit and a 5-minute overall limit are passed to IPath.ready through
		// UnstableThemePack.
		long maxStallMsec = TimeUnit.SECONDS.toMillis(5);
		long maxReadyMsec = TimeUnit.MINUTES.toMillis(5);
		String themePackName = themeService.toThemePackName(path.as(File.class));
		
		UnstableThemePack stabilizer = new UnstableThemePack(path, maxStallMsec, maxReadyMsec) {
			// The finally block clears the map entry even if stabilize throws, so a later event
			// for the same name can start a new stabilizer; loading then goes through the IPath
			// overload, which checks service state and loadability again.
			@Override public void run() {
				try {
					if (themeService._serviceActive) {
						stabilize();
					}
				}
				finally {
					themeService._unstableThemePacks.remove(themePackName);
					if (themeService._log.isDebugEnabled()) {
						themeService._log.debug(String.format("Theme asset \"%s\": end of wait for file transfer, watching since %tFT%<tT.%<tL.", 
							path.getFileName(), getWatchingSince()));
					}
				}
				if (isCancelled()) {
					if (themeService._log.isDebugEnabled()) {
						themeService._log.debug("Theme asset \"{}\": cancelled deferred loading of package.", path.getFileName());
					}
					return;
				}
				loadThemePack(path);
			}
		};
		
		// If another stabilizer already watches this name, this one is dropped without a thread
		// ever running it.
		UnstableThemePack concurrentStabilizer = themeService._unstableThemePacks.putIfAbsent(themePackName, stabilizer);
		if (concurrentStabilizer != null) {
			if (themeService._log.isTraceEnabled()) {
				themeService._log.trace(String.format("Theme asset \"%s\": watching file transfer since %tFT%<tT.%<tL.", 
					path.getFileName(), concurrentStabilizer.getWatchingSince()));
			}
			return;
		}
		
		Thread worker = new Thread(stabilizer, "JalveLix:Async:" + stabilizer);
		worker.setDaemon(false); // Non-daemon: keeps the JVM alive until the wait for the file transfer ends.
		worker.start(); 
	}

	@Override public void fileCreated(Event<IFileEventContext> evt) 
	{
		Logger log = themeService._log;
		IFileEventContext fileEventContext = evt.getContext();
		if (log.isTraceEnabled()) {
			IPath path = fileEventContext.getTarget();
			log.trace("ASSET_CREATE: {}: {}", path.isFolder() ? "directory" : "file", path);
		}
		loadThemePack(fileEventContext);
	}

	@Override public void fileModified(Event<IFileEventContext> evt) 
	{
		Logger log = themeService._log;
		IFileEventContext fileEventContext = evt.getContext();
		if (log.isTraceEnabled()) {
			IPath path = fileEventContext.getTarget();
			log.trace("ASSET_MODIFY: {}: {}", path.isFolder() ? "directory" : "file", path);
		}
		loadThemePack(fileEventContext);
	}

	@Override public void fileDeleted(Event<IFileEventContext> evt) 
	{
		Logger log = themeService._log;
		IPath path = evt.getContext().getTarget();
		
		if (log.isTraceEnabled()) {
			log.trace("ASSET_DELETE: {}: {}", path.isFolder() ? "directory" : "file", path);
		}
		
		// A deleted folder is no longer a directory, so only a zip name loses its extension.
		File file = path.as(File.class);
		String tpName = file.getName().endsWith('.' + ThemeService.IMPORT_EXTENSION) ? themeService.toThemePackName(file) : file.getName();
		// A name with no descriptor is not tracked.
		ThemePackDescriptor tpDesc = themeService._templatePackageMap.get(tpName);
		if (tpDesc == null) {
			// Not monitoring; no action required.
			return;
		}
		
		// Disregard deletions arriving shortly after the theme pack was dropped.
		Instant lastDropTime = tpDesc.getLastDropTime();
		// Example: dropped at 20000ms and deletion seen at 22000ms gives a threshold of 17000, so
		// the deletion is ignored with 3000ms of suppression left.
		if (lastDropTime != null) {
			Instant currentTime = themeService._clock.instant();
			Instant threshold = currentTime.minusMillis(UNSTABLE_TP_IGNORE_MSEC);
			if (lastDropTime.isAfter(threshold)) {
				if (log.isInfoEnabled()) { 
					long ct = currentTime.toEpochMilli();
					long dt = lastDropTime.toEpochMilli();
					log.info("Detected file event for \"{}\": theme pack \"{}\" was dropped {}ms ago, so no additional processing will be performed (update checks suppressed for next {}ms).",
						path.getFileName(), tpName, ct - dt, (dt + UNSTABLE_TP_IGNORE_MSEC) - ct);
				}
				return;
			}
		}
		
		ITemplateSystem tsPrevOwner = null;
		// The descriptor is removed whether or not it was attached; only an attached one leads to
		// removeTemplatePackage and a theme event.
		ThemePackDescriptor tpRemoved = themeService._templatePackageMap.remove(tpName);
		if (tpRemoved != null) {
			tsPrevOwner = tpRemoved.toSystem(themeService);
		}
		
		if (tsPrevOwner != null) {
			try {
				assert (tsPrevOwner.isModifiable()) : ITemplateSystem.class.getName() + ", attached to removed theme pack, should be modifiable";
				tsPrevOwner.removeTemplatePackage(tpName);
				if (log.isInfoEnabled()) {
					log.info("Removed theme pack \"{}\" (was removed from disk, detached from \"{}\" template system).", tpName, tsPrevOwner.getName());
				}
				// The removal event is posted only after removeTemplatePackage succeeds; on an
				// exception no event is sent.
				themeService.postThemeEvent(tpName, false);
			}
			catch (Exception ex) {
				log.warn("Failed to clean up old references to theme pack \"{}\" before attempting to attach a new version. Error occurred in {} \"{}\" ({}).", 
					tpName, (ITemplateSystem.class.getSimpleName()), tsPrevOwner.getName(), tsPrevOwner.getClass().getName(), ex);
			}
		}
	}
	
	/**
	 * A single window is used both for attach-time and drop-time suppression.
	 */
	private static final long UNSTABLE_TP_IGNORE_MSEC = 5000L;
	
	final ThemeService themeService;
}
