/* Replacement of the maker's es.galmevik.geom library, written for this project from its callers. */
package es.galmevik.geom;

/** What a sampler hands each sampled point to. */
@FunctionalInterface
public interface SamplerListener {
	void onSample(Coordinate point);
}
