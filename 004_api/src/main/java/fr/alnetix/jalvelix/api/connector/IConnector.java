/*
 * Declares a connector that is an iterable collection of data sources, with lookups for
 * intersections, authorization and ticket acceptance. Every default lookup goes through stream(),
 * which wraps this interface's own spliterator, so the lookups see exactly the sources that
 * iteration yields.
 */
package fr.alnetix.jalvelix.api.connector;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.PluginService;
import fr.alnetix.jalvelix.api.auth.IAuthzService;
import fr.alnetix.jalvelix.api.auth.ITicket;
import fr.alnetix.jalvelix.api.data.IIntersection;
import fr.alnetix.jalvelix.api.data.ISource;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

@PluginService
public interface IConnector extends IAttachable, Iterable<ISource> {

	// Sources:

	default Stream<ISource> stream() {
		// The stream is sequential, so findFirst in the lookups below returns the earliest match
		// in iteration order.
		return StreamSupport.stream(spliterator(), false);
	}

	public List<ISource> getSources();

	/**
	 * Filters what iteration yields rather than the result of getSources(), so the two must list
	 * the same sources for consistent answers.
	 */
	default List<ISource> getSources(Predicate<? super ISource> predicate) {
		return stream().filter(predicate).collect(Collectors.toList());
	}

	default ISource getSource(UUID attachId) {
		Objects.requireNonNull(attachId, "attachId");
		// Matches by attach id equality and returns null when no source matches, instead of
		// throwing.
		return getSource(it -> attachId.equals(it.getAttachId()));
	}

	default ISource getSource(Predicate<? super ISource> predicate) {
		Objects.requireNonNull(predicate, "predicate");
		return stream().filter(predicate).findFirst().orElse(null);
	}

	// Other:

	public IIntersection getIntersection(UUID intersectionId);

	public IAuthzService getAuthorizationService();

	public boolean canAccept(ITicket ticket);
}
