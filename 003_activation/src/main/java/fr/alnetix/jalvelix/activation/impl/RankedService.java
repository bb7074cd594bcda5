package fr.alnetix.jalvelix.activation.impl;

import fr.alnetix.jalvelix.api.IAttachable;
import fr.alnetix.jalvelix.api.activation.IRankedService;

import java.util.Objects;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Immutable value type implementing {@link IRankedService}.
 * <p>
 * The natural ordering compares:
 * <ol>
 * <li>the {@link #getRanking() ranking} first;</li>
 * <li>if the rankings are equal, and if both services are {@link IAttachable} with equal, non-null
 * {@link IAttachable#getAttachId() attach ids}, their {@link IAttachable#getAttachVersion() attach versions}
 * (a missing version counting as the empty version);</li>
 * <li>finally the {@link #getId() id}.</li>
 * </ol>
 *
 * @param <S> the service type.
 *
 * @see Comparable
 */
public final class RankedService<S>
implements IRankedService<S> {

	private final long _id;
	private final int _ranking;
	private final S _service;
	private final Bundle _provider;

	/**
	 * Constructs a new {@link RankedService}.
	 *
	 * @param serviceId the service's id.
	 * @param serviceRanking the service's ranking.
	 * @param service the service instance.
	 * @param provider the bundle providing the service.
	 */
	public RankedService(final int serviceRanking, final long serviceId, final S service, final Bundle provider) {
		// These checks run only when assertions are enabled.
		assert service != null : "required non-null service"; //$NON-NLS-1$
		assert provider != null : "required non-null provider"; //$NON-NLS-1$
		_id = serviceId;
		_ranking = serviceRanking;
		_service = service;
		_provider = provider;
	}

	@Override
	public String toString() {
		return String.format("RankedService[id:=%s;ranking:=%s;providerSymbolicName:=%s;providerVersions:=%s;ervice:=%s]", //$NON-NLS-1$
			_id, _ranking, _provider.getSymbolicName(), _provider.getVersion(), _service);
	}

	@Override
	public final S getService() {
		return _service;
	}

	@Override
	public final long getId() {
		return _id;
	}

	@Override
	public final int getRanking() {
		return _ranking;
	}

	@Override
	public Bundle getProvider() {
		return _provider;
	}

	/**
	 * Ascending order, so a higher ranking sorts later.
	 */
	@Override
	public int compareTo(final IRankedService<S> o) {

		if (this == o) {
			return 0;
		}

		// Widened to long so every comparison step shares one result type before the final clamp
		// to int.
		long result = Long.compare(_ranking, Objects.requireNonNull(o).getRanking());

		if (result == 0 && _service instanceof IAttachable && o.getService() instanceof IAttachable) {

			final IAttachable a1 = ((IAttachable) _service);
			final IAttachable a2 = ((IAttachable) o.getService());

			// Versions are compared only when both attach ids are equal and non-null. Differing
			// ids fall through to the id comparison.
			if (Objects.equals(a1.getAttachId(), a2.getAttachId()) && (a1.getAttachId() != null)) {

				Version v1 = a1.getAttachVersion();
				Version v2 = a2.getAttachVersion();

				if (!Objects.equals(v1, v2)) {
					// A missing version counts as the empty version. For example, null against
					// 1.0.0 compares as 0.0.0 < 1.0.0, giving a negative result.
					result = ((v1 == null) ? Version.emptyVersion : v1).compareTo(((v2 == null) ? Version.emptyVersion : v2));
				}
			}
		}

		// The service id breaks the remaining ties, so services with distinct ids never compare
		// equal.
		if (result == 0) {
			result = Long.compare(_id, o.getId());
		}

		if (result > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		if (result < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}

		return (int) result;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields equals checks, so equal objects always hash alike.
		return (int) (_id ^ _ranking) ^ _service.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof RankedService)) {
			return false;
		}

		final RankedService<?> x = (RankedService<?>) obj;

		// Equal only when id, ranking, provider and service all match.
		return _id == x._id && _ranking == x._ranking && _provider.equals(x._provider) && _service.equals(x._service);
	}

}
