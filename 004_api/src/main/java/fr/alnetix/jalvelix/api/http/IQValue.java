/*
 * Pairs a header value with its float quality weight and makes such pairs comparable.
 */
package fr.alnetix.jalvelix.api.http;

public interface IQValue extends Comparable<IQValue> {

  public String getValue();

  public float getQuality();

}
