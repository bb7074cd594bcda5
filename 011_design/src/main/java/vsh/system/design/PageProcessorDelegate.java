/*
 * Runs the page processors that accept an authenticated page as an ordered chain of hooks around
 * data fetching, data storing and template merging. The constructor copies the registry's
 * processors, drops those whose canProcess rejects the shared PageProcessorContext, then builds
 * the context delegate for the page kind and installs it on the page. Each hook passes its value
 * through the remaining processors in order, giving each one the last non-null replacement. It
 * returns that replacement, or null when no processor supplied one. A processor that fails is
 * logged and skipped, so the rest of the chain still runs.
 */
package vsh.system.design;

import fr.alnetix.jalvelix.api.data.IItem;
import fr.alnetix.jalvelix.api.data.IList;
import fr.alnetix.jalvelix.api.data.ItemFetchException;
import fr.alnetix.jalvelix.api.data.ItemStoreException;
import fr.alnetix.jalvelix.api.data.ListFetchException;
import fr.alnetix.jalvelix.api.data.filter.IFilter;
import fr.alnetix.jalvelix.api.design.IAuthenticatedPage;
import fr.alnetix.jalvelix.api.design.IDashboardContext;
import fr.alnetix.jalvelix.api.design.IDashboardPage;
import fr.alnetix.jalvelix.api.design.IFormContext;
import fr.alnetix.jalvelix.api.design.IFormPage;
import fr.alnetix.jalvelix.api.design.IListContext;
import fr.alnetix.jalvelix.api.design.IListPage;
import fr.alnetix.jalvelix.api.design.IPageContext;
import fr.alnetix.jalvelix.api.design.IPageProcessor;
import fr.alnetix.jalvelix.api.http.IHttpServiceCall;
import fr.alnetix.jalvelix.api.themes.ITemplateData;

import java.io.FilterWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

public final class PageProcessorDelegate {
	
	private final DesignService _designService;
	/**
	 * Processors that accepted this page, in registry order; filtered once in the constructor and
	 * then read by the context delegate.
	 */
	private final List<IPageProcessor> _pageProcessors;
	private final PageProcessorContext _pageProcessorContext;
	private final IPageContext _pageContext;
	
	public PageProcessorDelegate(final DesignService designService, final IAuthenticatedPage page, final IHttpServiceCall call) {
		
		_designService = designService;
		_pageProcessorContext = new PageProcessorContext(page, call);
		
		// The copy lets rejected processors be removed below without touching the registry's own
		// list.
		_pageProcessors = new ArrayList<>(designService.getOptionalDependencyRegistry().getPageProcessors());
		
		// keep only the processors willing to handle this page
		for (final Iterator<IPageProcessor> it = _pageProcessors.iterator(); it.hasNext();) {
			
			final IPageProcessor pageProcessor = it.next();
			
			if (!pageProcessor.canProcess(_pageProcessorContext)) {
				it.remove();
			}
		}
		
		// Filtering must finish before a delegate is built, because PageContextDelegate checks for
		// an empty list when it is constructed. Page kinds are tested in the order dashboard,
		// list, form, and the first match wins; any other page fails with
		// UnsupportedOperationException.
		if (page instanceof IDashboardPage) {
			final IDashboardContext pageContext = new DashboardContextDelegate(this);
			((IDashboardPage)page).setPageContext(pageContext);
			_pageContext = (IPageContext)pageContext;
		}
		else if (page instanceof IListPage) {
			final IListContext pageContext = new ListContextDelegate(this);
			((IListPage)page).setPageContext(pageContext);
			_pageContext = (IPageContext)pageContext;
		}
		else if (page instanceof IFormPage) {
			final IFormContext pageContext = new FormContextDelegate(this);
			((IFormPage)page).setPageContext(pageContext);
			_pageContext = (IPageContext)pageContext;
		}
		else {
			throw new UnsupportedOperationException("Cannot provide page processing support for " + page);
		}
	}
	
	public PageProcessorContext getPageProcessorContext() {
		return _pageProcessorContext;
	}
	
	public IPageContext getPageContext() {
		return _pageContext;
	}
	
	
	
	/**
	 * Shared base of the three page contexts: holds the processor context, the accepted processors
	 * and the HTTP logger, and implements the hooks every page kind has.
	 */
	abstract static class PageContextDelegate implements IPageContext {
		
		protected final PageProcessorContext _context;
		protected final List<IPageProcessor> _processors;
		protected final Logger _log;
		
		protected PageContextDelegate(final PageProcessorDelegate delegate) {
			
			_context = delegate._pageProcessorContext;
			_log = delegate._designService.getHttpLogger();
			
			// null marks the absence of processors
			final List<IPageProcessor> processors = delegate._pageProcessors;
			// Each hook tests for this null and returns at once, without looping or reading the
			// logger level.
			_processors = processors.isEmpty() ? null : processors;
		}
		
		@Override
		public Object get(final String key) {
			// Lookups go straight to the PageProcessorContext built from the page and the call.
			return _context.get(key);
		}
		
		@Override
		public void beforeDataMerge(final ITemplateData templateData) {
			
			Objects.requireNonNull(templateData, "templateData");
			
			if (_processors == null) {
				return;
			}
			
			// Every processor receives the same templateData, so a change made by one is visible
			// to the next; nothing is returned.
			for (final IPageProcessor processor : _processors) {
				try {
					processor.beforeDataMerge(_context, templateData);
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"beforeDataMerge\" failed in " + processor, e);
				}
			}
		}
		
		@Override
		public FilterWriter filterTemplateMerge(final Writer out) {
			
			Objects.requireNonNull(out, "out");
			
			if (_processors == null) {
				// Null means no filter was added, both when there are no processors and when none
				// of them wrapped the writer.
				return null;
			}
			
			final boolean traceEnabled = _log.isTraceEnabled();
			
			// Starts null so that the first processor receives the original writer.
			FilterWriter adapted = null;
			FilterWriter alternative;
			
			// each processor may wrap the writer produced by the previous one
			for (final IPageProcessor processor : _processors) {
				try {
					// Example: if A wraps out in FA, B returns null and C wraps FA in FC, the
					// method returns FC; if only A answers, FA is returned.
					if ((alternative = processor.filterTemplateMerge(_context, adapted != null ? adapted : out)) != null) {
						adapted = alternative;
						if (traceEnabled) {
							_log.trace(String.format("Template merge filter added by %1$s.", processor));
						}
					}
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"filterTemplateMerge\" failed in " + processor, e);
				}
			}
			
			return adapted;
		}
	}
	
	
	static final class DashboardContextDelegate extends PageContextDelegate implements IDashboardContext {
		
		DashboardContextDelegate(final PageProcessorDelegate delegate) {
			super(delegate);
		}
		
		@Override
		public String toString() {
			// Renders as the interface's simple name, '@' and the identity hash in hex, like the
			// other two delegates.
			return IDashboardContext.class.getSimpleName() + '@' + Long.toHexString(System.identityHashCode(this));
		}
	}

	
	static final class ListContextDelegate extends PageContextDelegate implements IListContext {
		
		ListContextDelegate(final PageProcessorDelegate delegate) {
			super(delegate);
		}
		
		@Override
		public String toString() {
			return IListContext.class.getSimpleName() + '@' + Long.toHexString(System.identityHashCode(this));
		}
		
		@Override
		public IFilter beforeDataFilter(final IFilter filter) throws ListFetchException {
			
			if (_processors == null) {
				// Returns null when no processor replaced the filter; the first processor receives
				// the caller's filter unchanged.
				return null;
			}
			
			final boolean traceEnabled = _log.isTraceEnabled();
			
			IFilter adapted = null;
			IFilter alternative;
			
			for (final IPageProcessor processor : _processors) {
				try {
					if ((alternative = processor.beforeDataFilter(_context, adapted != null ? adapted : filter)) != null) {
						adapted = alternative;
						if (traceEnabled) {
							_log.trace(String.format("Data filter modified by %1$s; set to %2$s.", processor, adapted));
						}
					}
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"beforeDataFilter\" failed in " + processor, e);
				}
			}
			
			return adapted;
		}

		/**
		 * Unlike the other hooks, this also logs at trace when a processor returns null, meaning
		 * it handled the items without replacing the list.
		 */
		public List<IItem> beforeDataStore(final List<IItem> items) throws ItemStoreException {

			Objects.requireNonNull(items, "items");
			
			if (_processors == null) {
				return null;
			}
			
			final boolean traceEnabled = _log.isTraceEnabled();
			
			List<IItem> adapted = null;
			List<IItem> alternative;
			
			for (final IPageProcessor processor : _processors) {
				try {
					if ((alternative = processor.beforeDataStore(_context, adapted != null ? adapted : items)) != null) {
						adapted = alternative;
						if (traceEnabled) {
							_log.trace(String.format("List of items to store updated by %1$s; set to %2$s.", processor, adapted));
						}
					}
					else if (traceEnabled) {
						_log.trace("Item to store processed by " + processor);
					}
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"beforeDataStore\" failed in " + processor, e);
				}
			}
			
			return adapted;
		}
		
		@Override
		public IList afterDataListFetch(final IList list) throws ListFetchException {
			
			Objects.requireNonNull(list, "list");
			
			if (_processors == null) {
				return null;
			}
			
			final boolean traceEnabled = _log.isTraceEnabled();
			
			IList adapted = null;
			IList alternative;
			
			for (final IPageProcessor processor : _processors) {
				try {
					// The second processor sees the list returned by the first if that was
					// non-null, otherwise the fetched list.
					if ((alternative = processor.afterDataListFetch(_context, adapted != null ? adapted : list)) != null) {
						adapted = alternative;
						if (traceEnabled) {
							_log.trace(String.format("Fetched data list modified by %1$s; set to %2$s.", processor, adapted));
						}
					}
					else if (traceEnabled) {
						_log.trace("Item to store processed by " + processor);
					}
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"afterDataListFetch\" failed in " + processor, e);
				}
			}
			
			return adapted;
		}
	}

	
	static final class FormContextDelegate extends PageContextDelegate implements IFormContext {
		
		FormContextDelegate(final PageProcessorDelegate delegate) {
			super(delegate);
		}
		
		@Override
		public String toString() {
			return IFormContext.class.getSimpleName() + '@' + Long.toHexString(System.identityHashCode(this));
		}
		
		/**
		 * Adapts a single form item to the list-based processor API by wrapping it in a
		 * one-element list and unwrapping the answer.
		 */
		public IItem beforeDataStore(final IItem item) throws ItemStoreException {
			
			Objects.requireNonNull(item, "item");
			
			if (_processors == null) {
				return null;
			}
			
			final boolean traceEnabled = _log.isTraceEnabled();
			
			IItem adapted = null;
			List<IItem> result;
			IItem alternative;
			
			for (final IPageProcessor processor : _processors) {
				try {
					final IItem effectiveItem = adapted != null ? adapted : item;
					
					// A null list means the processor made no change, so the current item carries
					// over to the next processor.
					if ((result = processor.beforeDataStore(_context, Collections.singletonList(effectiveItem))) == null) {
						continue;
					}
					
					// a single item form must stay a single item
					if (result.size() != 1) {
						throw new ItemStoreException(effectiveItem, String.format("Aborting operation, cannot change the number of items to store; expected 1, actual %2$s; modified by %1$s.", processor, result.size()));
					}
					
					// A one-element list holding null counts as no replacement; the previous item
					// stays in effect.
					if ((alternative = result.get(0)) != null) {
						adapted = alternative;
						if (traceEnabled) {
							_log.trace(String.format("Item to store modified by %1$s; set to %2$s.", processor, adapted));
						}
					}
					else if (traceEnabled) {
						_log.trace("Item to store processed by " + processor);
					}
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"beforeDataStore\" failed in " + processor, e);
				}
			}
			
			// Null unless some processor supplied a non-null replacement item.
			return adapted;
		}
		
		@Override
		public IItem afterDataItemFetch(final IItem item) throws ItemFetchException {
			
			Objects.requireNonNull(item, "item");
			
			if (_processors == null) {
				return null;
			}
			
			final boolean traceEnabled = _log.isTraceEnabled();
			
			IItem adapted = null;
			IItem alternative;
			
			for (final IPageProcessor processor : _processors) {
				try {
					if ((alternative = processor.afterDataItemFetch(_context, adapted != null ? adapted : item)) != null) {
						adapted = alternative;
						if (traceEnabled) {
							_log.trace(String.format("Fetched data item modified by %1$s; set to %2$s.", processor, adapted));
						}
					}
				}
				catch (RuntimeException | LinkageError | AssertionError e) {
					_log.error("Invocation of \"afterDataItemFetch\" failed in " + processor, e);
				}
			}
			
			return adapted;
		}
	}
}
