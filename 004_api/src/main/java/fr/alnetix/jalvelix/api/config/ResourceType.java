/*
 * Config resource formats, each holding a required non-null media type string; JSON is the only
 * one.
 */
package fr.alnetix.jalvelix.api.config;

import java.util.Objects;

public enum ResourceType {

	JSON("application/json");

	private final String _mediaType;

	ResourceType( final String mediaType ) {

		_mediaType = Objects.requireNonNull(mediaType, "mediaType");
	}

	public String getMediaType() {

		return _mediaType;
	}
}
